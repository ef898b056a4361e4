/*
 * Runs the password-recovery screen. A watcher on the mobile field enables the code button only
 * while the text is a valid number, and obtainCode sends that number to a ThreadUtil worker and
 * starts a 60-second countdown on the button. chekCode then passes the stored number and the typed
 * code on to PwdResetActivity. Server replies come back to handler on the UI thread, which
 * dismisses the progress dialog that obtainCode opened. The countdown shares count between a Timer
 * thread and timeHandler, which redraws the button.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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

public class FoundPwdActivity extends Activity implements View.OnClickListener{

	private EditText edit_mobile,edit_code;
	private Button btn_obtain,btn_next;
	private Dialog proDialog;
	int errorcode;
	private TextView title_name;
	private ImageButton ib_back;
	/**
	 * Set only in obtainCode, so it stays null until a code has been requested, and chekCode
	 * refuses to go on while it is null. chekCode forwards this stored value, not the current
	 * field text.
	 */
	String mobile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_one);
		init();
	}
	private void init(){
		initViews();
	}
	/**
	 * 初始化组件
	 */
	private void initViews() {
		title_name = (TextView)findViewById(R.id.title_name);
		title_name.setText("找回密码");
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_obtain=(Button)findViewById(R.id.btn_obtain);
		// The field starts empty, which never matches the pattern, so the button stays disabled
		// until a valid number is typed.
		btn_obtain.setEnabled(false);
		ib_back = (ImageButton)findViewById(R.id.ib_back);
		edit_mobile=(EditText)findViewById(R.id.edit_mobile);
		edit_code=(EditText)findViewById(R.id.edit_code);
		//设置点击事件监听器
		btn_next.setOnClickListener(this);
		btn_obtain.setEnabled(false);
		// btn_next starts with btn_login_p. The code-field watcher below swaps it to btn_login_n
		// while the mobile field matches; the code text itself is never inspected.
		btn_next.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_login_p));
		ib_back.setOnClickListener(this);
		btn_obtain.setOnClickListener(this);
		//手机号码格式正确时才允许获取验证码
		edit_mobile.addTextChangedListener(new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Accepts 11 digits starting with 1 and then 3, 4, 5, 8 or 9: "13812345678" passes,
			// "12812345678" fails on the second digit, and a 10-digit number fails the length.
			if(edit_mobile.getText().toString().matches("^1[34589]\\d{9}$")){
				btn_obtain.setEnabled(true);
			}else{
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
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			if(edit_mobile.getText().toString().matches("^1[34589]\\d{9}$")){
				btn_obtain.setEnabled(true);
				btn_next.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_login_n));
			}else{
				btn_obtain.setEnabled(false);
				btn_next.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_login_p));
			}
		}
	});
	// register_one is a shared layout, so its agreement texts are hidden here.
	TextView tv_agree = (TextView)findViewById(R.id.tv_agree);
	TextView tv_terms = (TextView)findViewById(R.id.tv_terms);
	tv_agree.setVisibility(View.INVISIBLE);
	tv_terms.setVisibility(View.INVISIBLE);
}
	/**
	 * 收到服务器数据时的处理
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// proDialog is assigned in obtainCode before any reply can be handled, because both
			// run on the UI thread.
			proDialog.dismiss();
			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				try {
					JSONObject jo = new JSONObject(bundle.getString("data"));
					int error = jo.getInt("error");
					if (error == ActionErrorCode.NO_ERROR) {
						receiveDataSuccuess(jo);
					} else {
						Tool.ShowMessage(FoundPwdActivity.this, PropertiesUtils.getPrompt(error));
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A reply that cannot be parsed closes the screen.
					finish();
				}
			} else {
				Tool.ShowMessage(FoundPwdActivity.this, "网络不太好哦，请检查~");
			}
		}
	};

	/**
	 * 返回结果处理：验证码只发到手机上，重置密码时由服务器核对
	 */
	protected void receiveDataSuccuess(JSONObject jo) throws JSONException  {
	}
	/**
	 * 单击事件
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.ib_back:// 返回登录界面
			// Returns to a fresh LoginActivity and finishes this one.
			intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		case R.id.btn_obtain:
			// 发送验证码
			obtainCode();
	    	break;
		case R.id.btn_next:// 校验验证码后进入下一步
			chekCode();
			
	    	break;
	    }
	}
	/**
	 * 获取验证码
	 */
	private void obtainCode() {
		JSONObject sendData = new JSONObject();
		try {
			mobile = edit_mobile.getText().toString();
			// put data
			sendData.put("telephone", mobile);
			sendData.put("forget", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The worker is started before the dialog exists, but its reply is queued to the UI thread
		// and is handled only after this method has set proDialog.
		new Thread(new ThreadUtil(handler, sendData, ThreadUtil.GETSMS)).start();
		proDialog = Tool.getProDialog(FoundPwdActivity.this);
		proDialog.show();
		startCount();
	}
	/**
	 * 获取过验证码并已填入时进入下一步，验证码由服务器核对
	 */
	private void chekCode() {
		// btn_next is always clickable, so the number is checked again here.
		if(!edit_mobile.getText().toString().matches("^1[34589]\\d{9}$")){
			Tool.ShowMessage(this, "请输入正确的手机号码");
		}else{
			String code = edit_code.getText().toString();
			// The code is only checked for emptiness. For example, a valid number with no earlier
			// obtainCode call leaves mobile null and shows the error.
			if(mobile!=null && !code.isEmpty()){
				Intent intent = new Intent(this, PwdResetActivity.class);
				intent.putExtra("telephone", mobile);
				intent.putExtra("checkcode", code);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			}else{
				Tool.ShowMessage(this, "验证码有误");
			}
		}
	}
	/**
	 * 保存登陆信息
	 * @param userName
	 */
	protected void  saveData(String userName) {
		SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("userName",userName);
		editor.commit();
	}
	
	/**
	 * Written by the Timer thread and read by timeHandler on the UI thread.
	 */
	int count =60;
	private Timer timer;
	public void startCount() {
		// Reset so that a repeated request restarts the full 60 seconds.
		count = 60;
		// This blocks clicks until timeHandler sees count reach 0; the enabled state is still set
		// by the mobile watcher.
		btn_obtain.setClickable(false);
		timer = new Timer();
		TimerTask task = new TimerTask( ) {
			@Override
			public void run() {
				// The first tick runs at 0 ms and then one runs every 1000 ms. The tick at 59000
				// ms takes count from 1 to 0, so the button shows the resend text. The tick at
				// 60000 ms cancels the timer.
				if (count > 0) {
					count--;
					timeHandler.sendEmptyMessage(0);
				} else {
					timer.cancel();
				}
			}
		};
		timer.schedule(task, 0, 1000);
	}		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer thread from posting to timeHandler after the activity is gone.
		if (timer != null) {
			timer.cancel();
		}
	}
	Handler timeHandler=new Handler()
 	{
 		@Override
 		public void handleMessage(Message msg) 
 		{
 			// The button shows the remaining seconds; at 0 it shows the resend label and becomes
 			// clickable again.
 			if(count>0){
 				btn_obtain.setText(""+count);
 			}else{
 				btn_obtain.setText("重获验证码");
 				btn_obtain.setClickable(true);
 			}
 		}	
 	};
}
