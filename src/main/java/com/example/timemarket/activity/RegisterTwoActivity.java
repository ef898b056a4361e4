/*
 * Second registration step. submit checks the nickname, password and confirmation in turn and
 * stops at the first failure, moving focus to that field. Once all checks pass, it sends the
 * number and code from step one, the nickname, the sex and the SHA1 hash of the password as a
 * REGISTER request on a ThreadUtil thread. It shows a progress dialog while it waits. handler
 * dismisses the dialog, and on success receiveDataSuccuess stores the session in LoginActivity and
 * moves to RegisterSuccessActivity.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.example.timemarket.R;
import com.example.timemarket.common.PropertiesUtils;
import com.example.timemarket.common.SecurityUtil;
import com.example.timemarket.common.Tool;
import com.example.timemarket.constant.ActionErrorCode;
import com.example.timemarket.threads.ThreadUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTwoActivity extends Activity implements View.OnClickListener {

	private Button btn_submit;
	private Dialog proDialog;
	private ImageButton ib_back;
	private EditText edit_nickName;
	private EditText edit_pwd;
	private EditText edit_repwd;
	private RadioGroup rg_sex;
	/**
	 * Set from the checked radio button in submit. If neither button is checked, it keeps its
	 * previous value, which is null on the first submit.
	 */
	String sex;
	String nickName;
	String mobile;
	String checkcode;
	/**
	 * Kept after submit so receiveDataSuccuess can forward the same hash to
	 * RegisterSuccessActivity.
	 */
	String sha1pwd;
	int errorcode;

	/*
	 * 接受服务器传回来的数据进行解析
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Dismissed before anything else, so the dialog closes for every outcome: success,
			// error code, parse failure or network failure.
			proDialog.dismiss();
			Bundle bundle = msg.getData();
			// what == 1 carries the reply under "data". A body that fails to parse or lacks
			// "error" ends the activity through the catch.
			if (msg.what == 1) {
				try {
					JSONObject jo = new JSONObject(bundle.getString("data"));
					int error = jo.getInt("error");
					if (ActionErrorCode.NO_ERROR == error) {
						receiveDataSuccuess(jo);
					} else {
						Tool.ShowMessage(RegisterTwoActivity.this,
								PropertiesUtils.getPrompt(error));
					}
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			} else {
				Tool.ShowMessage(RegisterTwoActivity.this, "网络不太好哦，请检查~");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_two);
		init();
	}

	private void init() {
		initViews();
	}

	private void initViews() {
		btn_submit = (Button) findViewById(R.id.btn_submit);
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		edit_nickName = (EditText) findViewById(R.id.edit_nickName);
		edit_pwd = (EditText) findViewById(R.id.edit_pwd);
		edit_repwd = (EditText) findViewById(R.id.edit_repwd);
		rg_sex = (RadioGroup) findViewById(R.id.rg_sex);
		btn_submit.setOnClickListener(this);
		ib_back.setOnClickListener(this);
	}

	/*
	 * 收到服务器传来的数据
	 */
	protected void receiveDataSuccuess(JSONObject jo) throws JSONException {
		Tool.ShowMessage(this, "注册成功");
		// The token and user id go into static fields of LoginActivity, where other screens can
		// read them. A reply missing either key throws and ends this activity through the
		// handler's catch.
		LoginActivity.token = jo.getString("token");
		LoginActivity.userId = jo.getInt("userid");
		Intent intent = new Intent(this, RegisterSuccessActivity.class);
		intent.putExtra("sha1pwd", sha1pwd);
		intent.putExtra("nickname", nickName);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			Intent intent = new Intent(RegisterTwoActivity.this,
					RegisterOneActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		case R.id.btn_submit:
			submit();
			break;
		}
	}

	private void submit() {
		nickName = edit_nickName.getText().toString();
		String pwd = edit_pwd.getText().toString();
		String repwd = edit_repwd.getText().toString();
		// Checks run in order: empty nickname, nickname format, empty password, password format,
		// then confirmation. Only the first failure is reported.
		if (nickName.isEmpty()) {
			Tool.ShowMessage(RegisterTwoActivity.this, "昵称不能为空！");
			edit_nickName.requestFocus();
		} else if (!nickName
				.matches("[a-zA-Z\u4E00-\u9FA5][a-zA-Z\u4E00-\u9FA50-9]{1,9}")) {
			Tool.ShowMessage(RegisterTwoActivity.this, "昵称不符合标准！");
			edit_nickName.requestFocus();
		} else if (pwd.isEmpty()) {
			Tool.ShowMessage(RegisterTwoActivity.this, "密码不能为空！");
			edit_pwd.requestFocus();
		} else if (!pwd
				.matches("^[\\@A-Za-z0-9\\!\\#\\$\\%\\^\\&\\*\\.\\~]{6,22}$")) {
			Tool.ShowMessage(RegisterTwoActivity.this, "密码不符合标准！");
			edit_pwd.requestFocus();
		} else if (!repwd.isEmpty() && repwd.equals(pwd)) {
			Intent intent = getIntent();
			// Read from the intent that RegisterOneActivity started this screen with.
			mobile = intent.getStringExtra("telephone");
			checkcode = intent.getStringExtra("checkcode");

			JSONObject sendData = new JSONObject();
			try {
				String nickname = edit_nickName.getText().toString();
				int sexid = rg_sex.getCheckedRadioButtonId();
				switch (sexid) {
				case R.id.male:
					sex = "male";
					break;
				case R.id.female:
					sex = "female";
					break;
				}
				sendData.put("telephone", mobile);
				sendData.put("nickname", nickname);
				sendData.put("sex", sex);
				sendData.put("checkcode", checkcode);
				// Only the SHA1 hash goes into the request, and it is kept in sha1pwd for the next
				// screen.
				sha1pwd = SecurityUtil.SHA1(pwd);
				sendData.put("password", sha1pwd);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The dialog is created after the thread starts. It still exists before handleMessage
			// runs, because the reply is queued on the main thread that is running submit.
			new Thread(new ThreadUtil(handler, sendData, ThreadUtil.REGISTER)).start();
			proDialog = Tool.getProDialog(this);
			proDialog.show();
		} else {
			Tool.ShowMessage(RegisterTwoActivity.this, "两个密码不一致！");
			edit_repwd.requestFocus();
		}
	}
}
