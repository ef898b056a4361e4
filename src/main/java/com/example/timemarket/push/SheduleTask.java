package com.example.timemarket.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地推送：到点发出 com.timemart.nativePush 广播，由 NotifyReceiver 显示通知
 */
public class SheduleTask {
	public static final String ACTION = "com.timemart.nativePush";

	/**
	 * 取消某个时间的落槌提醒(请求码为productId)
	 */
	public static void cancelShedule(Context context, Intent intent, int productId) {
		// The package is set here as in schedule(), so this intent matches the one the alarm holds.
		intent.setPackage(context.getPackageName());
		PendingIntent pi = PendingIntent.getBroadcast(context, productId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
		pi.cancel();
	}

	/** 落槌提醒 */
	public static void hammer(Context context, JSONObject notifyData, int productId, long when) throws JSONException {
		schedule(context, notifyData, when, productId);
	}

	/** 会面提醒 */
	public static void appointment(Context context, JSONObject notifyData, long when, int requestCode) throws JSONException {
		schedule(context, notifyData, when, requestCode);
	}

	/** 安全提醒 */
	public static void safe(Context context, JSONObject notifyData, long when, int requestCode) throws JSONException {
		schedule(context, notifyData, when, requestCode);
	}

	/** 支付确认提醒 */
	public static void affirm(Context context, JSONObject notifyData, long when, int requestCode) throws JSONException {
		schedule(context, notifyData, when, requestCode);
	}

	private static void schedule(Context context, JSONObject notifyData, long when, int requestCode) throws JSONException {
		// The callers reuse notifyData for the next message, so the text is copied now. The intent
		// is limited to this app's package so the manifest receiver gets it.
		Intent intent = new Intent(ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("message", notifyData.getString("message"));
		PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, when, pi);
	}
}
