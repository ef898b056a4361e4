/*
 * Resets the password for the phone number and check code carried in the launching intent. Two
 * text watchers keep the submit button unclickable until both password fields have text. submit
 * then checks the new password, hashes it with SecurityUtil.SHA1 and hands telephone, hash and
 * checkcode to a ThreadUtil worker. The reply comes back through handler, which on success shows a
 * dialog leading to LoginActivity; back also returns there.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.example.timemarket.R;
import com.example.timemarket.common.PropertiesUtils;
import com.example.timemarket.common.SecurityUtil;
import com.example.timemarket.common.Tool;
import com.example.timemarket.constant.ActionErrorCode;
import com.example.timemarket.threads.ThreadUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：密码重置
 */
public class PwdResetActivity extends Activity implements
		View.OnClickListener {

	private Button btn_submit;
	private ImageButton ib_back;
	private EditText edit_newpwd;
	private EditText edit_reNewpwd;
	private Dialog proDialog;
	
	/**
	 * Runs on the main thread. A what of 1 carries the JSON reply under the bundle key data, and
	 * an error equal to ActionErrorCode.NO_ERROR means success; any other what is shown as a
	 * network problem, and a reply that fails to parse finishes the activity.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// submit sets proDialog in the same click callback that starts the worker, and the
			// posted message is handled only after that callback returns.
			proDialog.dismiss();
			Bundle bundle = msg.getData();
			if(msg.what==1){
				try {
					JSONObject jo = new JSONObject(bundle.getString("data"));
					int error = jo.getInt("error");
					if(error==ActionErrorCode.NO_ERROR){
						receiveDataSuccuess(jo);
					}else{
						Tool.ShowMessage(PwdResetActivity.this, PropertiesUtils.getPrompt(error));
					}
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}else{
				Tool.ShowMessage(PwdResetActivity.this, "网络不太好哦，请检查~");
			}
			
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pwdreset);
		init();
	}

	private void init() {
		initViews();
	}

	private void initViews() {
		btn_submit = (Button) findViewById(R.id.btn_submit);
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		// The new and repeated password fields are bound to the layout ids edit_mobile and
		// edit_code.
		edit_newpwd = (EditText) findViewById(R.id.edit_mobile);
		edit_reNewpwd = (EditText) findViewById(R.id.edit_code);
		btn_submit.setOnClickListener(this);
		ib_back.setOnClickListener(this);
		// The button starts unclickable with the btn_login_p background; the watchers below switch
		// it to btn_login_n only while both fields hold text.
		btn_submit.setClickable(false);
		btn_submit.setBackgroundDrawable(this
				.getResources().getDrawable(
						R.drawable.btn_login_p));
		edit_newpwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Both fields are checked, not just this one, so clearing either field disables
				// the button again.
				if (edit_newpwd.getText().toString().length() > 0&&edit_reNewpwd.getText().toString().length()>0) {
					btn_submit.setClickable(true);
					btn_submit.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.btn_login_n));
				} else {
					btn_submit.setClickable(false);
					btn_submit.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.btn_login_p));
				}
			}
		});
		edit_reNewpwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Same rule as the first watcher, so typing in either field re-evaluates both.
				if (edit_newpwd.getText().toString().length() > 0&&edit_reNewpwd.getText().toString().length()>0) {
					btn_submit.setClickable(true);
					btn_submit.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.btn_login_n));
				} else {
					btn_submit.setClickable(false);
					btn_submit.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.btn_login_p));
				}
			}
		});

	}
	protected void receiveDataSuccuess(JSONObject jo) throws JSONException {
		new AlertDialog.Builder(this).setMessage("密码修改成功").setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// On success the user goes to LoginActivity to sign in with the new password; the
				// fade animation is applied after finish.
				Intent intent = new Intent(PwdResetActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		}).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:// 返回
			// Back opens LoginActivity explicitly instead of returning to whichever screen started
			// this one.
			Intent intent = new Intent(PwdResetActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		case R.id.btn_submit:// 提交
			submit();
			break;
		}
	}
	private void submit(){
		String pwd = edit_newpwd.getText().toString();
		String repwd = edit_reNewpwd.getText().toString();
		if(pwd.isEmpty()){
			Tool.ShowMessage(this,"密码不能为空！");
			edit_newpwd.requestFocus();
			return;
		}
		// Accepts 6 to 22 characters drawn only from letters, digits and @ ! # $ % ^ & * . ~;
		// "abc12" fails on length, and "abc 123" fails on the space.
		if(!pwd.matches("^[\\@A-Za-z0-9\\!\\#\\$\\%\\^\\&\\*\\.\\~]{6,22}$")){
			Tool.ShowMessage(this,"密码不符合标准！");
			edit_newpwd.requestFocus();
			return;
		}
		// A mismatch is reported only when the repeat field has text; the watchers keep the button
		// off while it is empty.
		if(!repwd.isEmpty()&&!repwd.equals(pwd)){
			Tool.ShowMessage(this,"两个密码不一致！");
			edit_reNewpwd.requestFocus();
			return;
		}
		Intent intent = getIntent();
		// If either extra is absent, getStringExtra returns null and JSONObject.put leaves that
		// key out of the request.
		String mobile = intent.getStringExtra("telephone");
		String checkcode = intent.getStringExtra("checkcode");
		JSONObject sendData = new JSONObject();
		try {
			sendData.put("telephone", mobile);
			// The password leaves the device in this request only as the SHA1 result.
			sendData.put("password", SecurityUtil.SHA1(pwd));
			sendData.put("checkcode", checkcode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new Thread(new ThreadUtil(handler, sendData,ThreadUtil.PWDRESET)).start();
		proDialog = Tool.getProDialog(this);
		proDialog.show();
	}
}
