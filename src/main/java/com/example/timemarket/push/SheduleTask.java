/*
 * Sets one-shot wake-up alarms that deliver a broadcast to NotifyReceiver carrying the reminder
 * text. All four kinds go through schedule(). Only hammer reminders are remembered, per product id
 * in a static map, so cancelShedule can rebuild each one's PendingIntent and cancel it. mark gives
 * every alarm its own data, so several reminders under one request code coexist.
 */
package com.example.timemarket.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 本地推送：到点发出 com.timemart.nativePush 广播，由 NotifyReceiver 显示通知
 */
public class SheduleTask {
	public static final String ACTION = "com.timemart.nativePush";

	/** 各宝贝已设的落槌提醒时间，取消时逐个找回 */
	private static final Map<Integer, Set<Long>> hammers = new HashMap<Integer, Set<Long>>();

	/**
	 * 取消某个宝贝的全部落槌提醒(请求码为productId)
	 */
	public static void cancelShedule(Context context, Intent intent, int productId) {
		// The intent passed in must carry ACTION: PendingIntent lookup compares action, data and
		// class but not extras, so with the action set and mark applied it matches the scheduled
		// alarm without needing the message.
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Set<Long> times = hammers.remove(productId);
		if (times == null) {
			return;
		}
		for (long when : times) {
			// Built as schedule() builds it, so it matches the PendingIntent the alarm holds.
			mark(context, intent, "hammer", productId, when);
			PendingIntent pi = PendingIntent.getBroadcast(context, productId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			am.cancel(pi);
			// am.cancel drops the alarm, and pi.cancel also invalidates the PendingIntent itself.
			pi.cancel();
		}
	}

	/** 落槌提醒 */
	public static void hammer(Context context, JSONObject notifyData, int productId, long when) throws JSONException {
		Set<Long> times = hammers.get(productId);
		if (times == null) {
			times = new HashSet<Long>();
			hammers.put(productId, times);
		}
		// A duplicate time adds nothing to the set, and its alarm has the same data, so it
		// replaces the earlier one.
		times.add(when);
		schedule(context, notifyData, when, productId, "hammer");
	}

	/** 会面提醒 */
	public static void appointment(Context context, JSONObject notifyData, long when, int requestCode) throws JSONException {
		schedule(context, notifyData, when, requestCode, "appointment");
	}

	/** 安全提醒 */
	public static void safe(Context context, JSONObject notifyData, long when, int requestCode) throws JSONException {
		schedule(context, notifyData, when, requestCode, "safe");
	}

	/** 支付确认提醒 */
	public static void affirm(Context context, JSONObject notifyData, long when, int requestCode) throws JSONException {
		schedule(context, notifyData, when, requestCode, "affirm");
	}

	private static void schedule(Context context, JSONObject notifyData, long when, int requestCode, String kind) throws JSONException {
		// The callers reuse notifyData for the next message, so the text is copied now.
		Intent intent = new Intent(ACTION);
		mark(context, intent, kind, requestCode, when);
		intent.putExtra("message", notifyData.getString("message"));
		PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, when, pi);
	}

	/**
	 * The callers set a series of reminders under one request code. An alarm whose PendingIntent
	 * equals an earlier one replaces it, so each reminder's kind, code and time go into the data;
	 * the intent names the receiver, as its filter has no data.
	 */
	private static void mark(Context context, Intent intent, String kind, int requestCode, long when) {
		intent.setClass(context, NotifyReceiver.class);
		intent.setData(Uri.parse("timemart://" + kind + "/" + requestCode + "/" + when));
	}
}
