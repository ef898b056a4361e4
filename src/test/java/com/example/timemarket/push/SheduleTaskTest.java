/*
 * Checks SheduleTask against Robolectric's AlarmManager and NotificationManager shadows. The first
 * test schedules an appointment reminder and checks its trigger time. It then fires the alarm's
 * PendingIntent by hand, runs the main looper and reads back the one notification that was posted.
 * The second test sets a hammer reminder and cancels it with an intent that carries only the
 * action, then expects no alarm to be left.
 */
package com.example.timemarket.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SheduleTaskTest {
	private Application app;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void firedAlarmPostsItsMessageAsNotification() throws Exception {
		// One hour ahead (3,600,000 ms), so the alarm is pending and not yet due when it is
		// inspected.
		long when = System.currentTimeMillis() + 60 * 60 * 1000;
		JSONObject notifyData = new JSONObject();
		notifyData.put("message", "您好，您中标的时间即将到来,请准时赴约");
		SheduleTask.appointment(app, notifyData, when, 20);
		// The callers reuse notifyData for the next reminder right away.
		notifyData.put("message", "下一条提醒");

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The trigger time must equal `when` exactly, so appointment schedules at the given time
		// without shifting it.
		assertEquals(when, alarm.getTriggerAtMs());
		alarm.operation.send();
		// The delivery started by send() waits on the main looper; idling it lets the notification
		// be posted before the check.
		shadowOf(Looper.getMainLooper()).idle();

		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		// This passes only if appointment took the message when the alarm was set, since
		// notifyData was changed after the call.
		assertEquals("您好，您中标的时间即将到来,请准时赴约", shadowOf(posted.get(0)).getContentText().toString());
	}

	@Test
	public void cancelSheduleRemovesTheProductsHammerReminder() throws Exception {
		JSONObject notifyData = new JSONObject();
		notifyData.put("message", "即将过期,请尽快选择中标人");
		SheduleTask.hammer(app, notifyData, 7, System.currentTimeMillis() + 60 * 1000);
		// As BidWinnerSelectionActivity builds it: the action alone.
		Intent intent = new Intent();
		intent.setAction("com.timemart.nativePush");
		// The same 7 is passed to hammer and to cancelShedule; the cancel finds the alarm from
		// that number and the bare action.
		SheduleTask.cancelShedule(app, intent, 7);
		assertNull(alarms.getNextScheduledAlarm());
	}
}
