/*
 * Turns each reminder broadcast into a status-bar notification showing its "message" extra, which
 * opens the app's launch screen when tapped and goes away once tapped.
 */
package com.example.timemarket.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.example.timemarket.R;

/**
 * 接收本地推送广播(com.timemart.nativePush)，在通知栏显示提醒
 */
public class NotifyReceiver extends BroadcastReceiver {
	private static final String CHANNEL_ID = "nativePush";

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// Android 8 and later need a channel; creating one whose id already exists does not
			// make a second one, so this can run on every broadcast.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "时间提醒",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// A tap opens the app through its launcher, which goes on to the main screen when signed in.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent; FLAG_IMMUTABLE is required when targeting Android 12 and later.
		PendingIntent pi = PendingIntent.getActivity(context, 0, launch,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setStyle(new Notification.BigTextStyle().bigText(message))
				.setContentIntent(pi)
				.setAutoCancel(true);
		// One notification per text: a repeated reminder replaces the earlier one.
		nm.notify(message.hashCode(), builder.build());
	}
}
