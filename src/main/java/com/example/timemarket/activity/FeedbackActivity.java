/*
 * Sends free-text feedback to the server. submit() checks the text, starts a FEEDBACK request on a
 * ThreadUtil thread and shows a progress dialog. handler receives the reply on the UI thread,
 * dismisses that dialog, and shows either a success prompt or the server's error message.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.example.timemarket.R;
import com.example.timemarket.common.PropertiesUtils;
import com.example.timemarket.common.Tool;
import com.example.timemarket.constant.ActionErrorCode;
import com.example.timemarket.threads.ThreadUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "FeedbackActivity";
	private ImageButton ib_back;
	private Button btn_submit;
	private EditText edit_feedback;
	/**
	 * Created only in submit(). handler dismisses it, so the handler expects a submit to have
	 * started the request it is answering.
	 */
	private Dialog proDialog;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			proDialog.dismiss();
			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				try {

					JSONObject jo = new JSONObject(bundle
							.getString("data"));
					int error = jo.getInt("error");
					if (error == ActionErrorCode.NO_ERROR) {
						receiveDataSuccuess(jo);
					} else {
						Tool.ShowMessage(FeedbackActivity.this,
								PropertiesUtils.getPrompt(error));
					}
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			} else {
				Tool.ShowMessage(FeedbackActivity.this, "网络不太好哦，请检查~");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		init();
		requestData();
		test();
	}

	private void init() {
		initViews();
		initData();
	}

	private void initData() {
	}

	private void requestData() {
	}

	private void initViews() {
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		edit_feedback = (EditText) findViewById(R.id.edit_feedback);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		ib_back.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
	}

	protected void receiveDataSuccuess(JSONObject jo) throws JSONException {

		// The reply content is not read; the box is not cleared and the screen stays open.
		Tool.ShowMessage(this, "提交成功");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.btn_submit:
			submit();
			break;
		default:
			break;
		}
	}

	private void test() {

	}

	public void submit() { // 反馈提交

		String feedback = edit_feedback.getText().toString();

		// Only an empty string is refused; text made only of spaces passes and is sent as is.
		if (feedback.isEmpty()) {
			Tool.ShowMessage(this, "对不起，请输入内容再提交");
		} else {
			JSONObject sendData = new JSONObject();
			try {
				sendData.put("message", feedback);
			} catch (JSONException e) {

				e.printStackTrace();
			}
			// The request carries "message" as its only field.
			Thread thread = new Thread(new ThreadUtil(handler, sendData, ThreadUtil.FEEDBACK));
			thread.start();
			proDialog = Tool.getProDialog(this);

			proDialog.show();
		}

	}
}
