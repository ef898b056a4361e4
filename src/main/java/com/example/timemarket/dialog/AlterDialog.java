/*
 * Shows a title-less prompt from the dialog_alert layout whose left button only dismisses it; the
 * type picks the message and what the right button does.
 */
package com.example.timemarket.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.example.timemarket.R;
import com.example.timemarket.activity.UserInfoUpdateActivity;

/**
 * 提示对话框
 */
public class AlterDialog {

	/**
	 * @param type 1:发布时间前需要先设置家乡城市和头像
	 */
	public static void showDialog(final Context context, int type, String nickName) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_alert);
		TextView tv_title = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView tv_message = (TextView) dialog.findViewById(R.id.dialog_message);
		TextView left_button = (TextView) dialog.findViewById(R.id.left_button);
		TextView right_button = (TextView) dialog.findViewById(R.id.right_button);
		tv_title.setText("温馨提示");
		left_button.setText("以后再说");
		left_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Only type 1 is handled; any other type leaves the message and the right button as the
		// layout defines them, with no click action on that button.
		if (type == 1) {
			tv_message.setText(nickName + "，您好！发布时间前请先完善资料：设置家乡城市并上传头像。");
			right_button.setText("去完善");
			right_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissed first so it is gone when the user comes back from the profile
					// screen.
					dialog.dismiss();
					// With no extras the update screen loads the profile itself (from=1).
					context.startActivity(new Intent(context, UserInfoUpdateActivity.class));
				}
			});
		}
		dialog.show();
	}
}
