/*
 * First step of registration: the user types a mobile number, asks for an SMS code and types the
 * code before moving on. Two text watchers decide when btn_obtain and btn_next respond. obtainCode
 * records the number, sends a GETSMS request on a background ThreadUtil thread whose reply comes
 * back to handler, and starts a 60-second countdown. In that countdown a Timer lowers count and
 * timeHandler relabels btn_obtain on the main thread. chekCode then passes the recorded number and
 * the typed code to RegisterTwoActivity, so a code must be requested before the next step.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.example.timemarket.R;
import com.example.timemarket.common.PropertiesUtils;
import com.example.timemarket.common.Tool;
import com.example.timemarket.constant.ActionErrorCode;
import com.example.timemarket.threads.ThreadUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterOneActivity extends Activity implements View.OnClickListener {

	private Button btn_next;
	private Button btn_obtain;
	private ImageButton ib_back;
	private EditText edit_mobile;
	private EditText edit_code;
	private TextView tv_service;
	/**
	 * Set only in obtainCode, and chekCode refuses to continue while it is null. It holds the
	 * number as it was when the code was requested, even if the field is edited afterwards.
	 */
	String mobile;
	int errorcode;
	/**
	 * Seconds left in the resend countdown. The timer task lowers it and timeHandler reads it to
	 * label btn_obtain.
	 */
	int count;
	private Timer timer;
	
	/*
	 * 接受服务器传回来的数据进行解析
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// what == 1 is taken as a reply with its body under "data", and any other value is
			// reported as a network problem. The body must parse and carry an int "error". If it
			// does not, the catch ends the activity.
			if (msg.what == 1) {
				try {
					JSONObject jo = new JSONObject(bundle.getString("data"));
					int error = jo.getInt("error");
					// Non-zero codes are turned into prompt text by PropertiesUtils and shown
					// without leaving the screen.
					if (ActionErrorCode.NO_ERROR == error) {
						receiveDataSuccuess(jo);
					} else {
						Tool.ShowMessage(RegisterOneActivity.this,
								PropertiesUtils.getPrompt(error));
					}
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			} else {
				Tool.ShowMessage(RegisterOneActivity.this, "网络不太好哦，请检查~");
			}
		}
	};
	Handler timeHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs on the main thread for each tick. While count is positive the button shows the
			// seconds left, and at zero it gets its resend label back and becomes clickable.
			// Clickability is separate from the enabled state that the mobile watcher sets.
			if (count > 0) {
				btn_obtain.setText(count + "");
			} else {
				btn_obtain.setText("重获验证码");
				btn_obtain.setClickable(true);
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_one);
		init();
	}

	private void init() {
		initViews();
	}

	private void initViews() {
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_obtain = (Button) findViewById(R.id.btn_obtain);
		// Stays disabled until the mobile watcher sees a valid number.
		btn_obtain.setEnabled(false);
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		edit_mobile = (EditText) findViewById(R.id.edit_mobile);
		edit_code = (EditText) findViewById(R.id.edit_code);
		btn_next.setOnClickListener(this);
		// btn_next starts unclickable with the btn_login_p background, and the code watcher always
		// switches clickability and background together.
		btn_next.setClickable(false);
		btn_next.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_login_p));
		ib_back.setOnClickListener(this);
		btn_obtain.setOnClickListener(this);
		edit_mobile.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Accepts exactly 11 digits that start with 1 and whose second digit is 3, 4, 5, 8
				// or 9. For example, "15012345678" enables the button, while "12012345678" or a
				// 10-digit entry disables it.
				if (edit_mobile.getText().toString()
						.matches("^1[34589]\\d{9}$")) {
					btn_obtain.setEnabled(true);
				} else {
					btn_obtain.setEnabled(false);
				}
			}
		});
		edit_code.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Checks the number as well, because the code can be typed before the number is
				// valid. Later edits to the number alone do not rerun this check.
				if (s.length() > 0 && edit_mobile.getText().toString()
						.matches("^1[34589]\\d{9}$")) {
					btn_next.setClickable(true);
					btn_next.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.btn_login_n));
				} else {
					btn_next.setClickable(false);
					btn_next.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.btn_login_p));
				}
			}
		});
		tv_service = (TextView) findViewById(R.id.tv_terms);
		tv_service.setOnClickListener(this);
	}

	/*
	 * 收到服务器传来的数据：验证码只发到手机上，注册时由服务器核对
	 */
	protected void receiveDataSuccuess(JSONObject jo) throws JSONException {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The on-screen back button and the hardware back key both go to GuideActivity and finish
		// this screen. The terms link opens ServiceActivity without finishing, so returning lands
		// here again.
		case R.id.ib_back:
			Intent intent = new Intent(RegisterOneActivity.this,
					GuideActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		case R.id.btn_obtain:
			obtainCode();
			break;
		case R.id.btn_next:
			chekCode();
			break;
		case R.id.tv_terms:
			Intent i = new Intent(RegisterOneActivity.this,
					ServiceActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		}
	}

	/*
	 * 获取验证码
	 */
	private void obtainCode() {
		JSONObject sendData = new JSONObject();
		try {
			mobile = edit_mobile.getText().toString();
			sendData.put("telephone", mobile);
			// The "forget" field is sent as "0" on this registration path.
			sendData.put("forget", "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The reply arrives through handler. The countdown starts at once without waiting for it,
		// so btn_obtain is unclickable for the countdown even if the send fails.
		new Thread(new ThreadUtil(handler, sendData, ThreadUtil.GETSMS)).start();
		startCount();
	};

	/*
	 * 获取过验证码并已填入时进入下一步，验证码由服务器在注册时核对
	 */
	private void chekCode() {
		// Checks the number again, because it may have been edited after btn_next became
		// clickable.
		if (!edit_mobile.getText().toString()
				.matches("^1[34589]\\d{9}$")) {
			Tool.ShowMessage(RegisterOneActivity.this, "请输入正确的手机号码");
		} else {
			String code = edit_code.getText().toString();
			// Locally only checks that a code was requested and that the code field is non-empty.
			// The recorded number and the typed code go to step two as "telephone" and
			// "checkcode".
			if (mobile != null && !code.isEmpty()) {
				Intent intent = new Intent(this, RegisterTwoActivity.class);
				intent.putExtra("telephone", mobile);
				intent.putExtra("checkcode", code);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			} else {
				Tool.ShowMessage(RegisterOneActivity.this, "验证码有误");
			}
		}
	}

	/*
	 * 保存用户名
	 */
	protected void saveData(String userName) {
		// Writes the name under "userName" in the private "login" preferences. commit writes
		// synchronously before returning.
		SharedPreferences sp = getSharedPreferences("login",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("userName", userName);
		editor.commit();
	}

	public void startCount() {
		// Traced: ticks come at 0 ms and then every 1000 ms. Ticks 1 to 59 show 59 down to 1, tick
		// 60 brings count to 0 and restores the label, and tick 61 cancels the timer.
		count = 60;
		btn_obtain.setClickable(false);
		timer = new Timer();
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				if (count > 0) {
					count--;
					timeHandler.sendEmptyMessage(0);
				} else {
					timer.cancel();
				}
			}
		};
		timer.schedule(timerTask, 0, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops further ticks from posting to timeHandler after the screen is gone. timer is null
		// if no code was ever requested.
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			intent.setClass(this, GuideActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
		}
		// Returns false for every key, the handled back press included, so the event is reported
		// as not consumed.
		return false;
	}
}
