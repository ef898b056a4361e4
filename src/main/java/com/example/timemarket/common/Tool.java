/*
 * Small UI helpers with no shared state: a short toast, a non-cancelable loading dialog that the
 * caller must show and dismiss, an hours-between-times formatter, and focus and keyboard handling
 * for forms.
 */
package com.example.timemarket.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.example.timemarket.R;

/**
 * 常用的界面小工具
 */
public class Tool {

	public static void ShowMessage(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 加载中的对话框（未显示）
	 */
	public static Dialog getProDialog(Context context) {
		return getProDialog(context, "加载中...");
	}

	public static Dialog getProDialog(Context context, String message) {
		View view = LayoutInflater.from(context).inflate(R.layout.loading, null);
		((TextView) view.findViewById(R.id.tv_message)).setText(message);
		Dialog dialog = new Dialog(context, R.style.LoadingDilaog);
		dialog.setCancelable(false);
		dialog.setContentView(view);
		return dialog;
	}

	/**
	 * 两个"HH:mm"之间的小时数，如"1.5"；结束不晚于开始时算到第二天
	 */
	public static String interval(String start, String end) {
		// Example: "22:00" to "01:30" gives 90 - 1320 = -1230 minutes; adding 1440 gives 210,
		// returned as "3.5". Equal times count as a full day, "24". Whole hours come back without
		// a decimal part.
		int minutes = toMinutes(end) - toMinutes(start);
		if (minutes <= 0) {
			minutes += 24 * 60;
		}
		if (minutes % 60 == 0) {
			return String.valueOf(minutes / 60);
		}
		return String.valueOf(minutes / 60.0);
	}

	/**
	 * Expects digits on both sides of one colon; anything else throws NumberFormatException or
	 * ArrayIndexOutOfBoundsException.
	 */
	private static int toMinutes(String hhmm) {
		String[] parts = hhmm.split(":");
		return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
	}

	/**
	 * 点击空白处时收起键盘并清除焦点；各输入项获得焦点时显示为选中
	 */
	public static void setOnFocuedChanged(final Activity activity, View parent, View... views) {
		parent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					View focus = activity.getCurrentFocus();
					if (focus != null) {
						focus.clearFocus();
					}
					closeKeyBoard(activity);
				}
				// Returning false leaves the touch to the parent's normal handling, so taps still
				// reach it.
				return false;
			}
		});
		for (View view : views) {
			// Focusable in touch mode so that a single tap gives focus. The selected state mirrors
			// focus, so selector backgrounds highlight the active field.
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					v.setSelected(hasFocus);
				}
			});
		}
	}

	public static void closeKeyBoard(Activity activity) {
		View focus = activity.getCurrentFocus();
		// Without a focused view there is no window token to hide the keyboard from, so nothing is
		// done.
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
