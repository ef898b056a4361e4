/*
 * Last registration screen. It reads the password hash and nickname passed by RegisterTwoActivity
 * and hands them to LoginActivity.loginHuanxin as soon as it is created. The user then either goes
 * on to UserInfoUpdateActivity with the nickname or jumps straight to MainActivity, and this
 * screen finishes either way.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.example.timemarket.R;

public class RegisterSuccessActivity extends Activity implements
		View.OnClickListener {

	private Button btn_complete;
	private Button btn_enter;
	private String sha1pwd;
	private String nickname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_success);
		init();
		// Must come after init, because initData fills sha1pwd and nickname from the intent.
		// Called earlier, both would still be null.
		LoginActivity.loginHuanxin(this, sha1pwd, nickname);
	}

	private void init() {
		initViews();
		initData();
	}

	private void initData() {
		Intent intent = getIntent();
		sha1pwd = intent.getStringExtra("sha1pwd");
		nickname = intent.getStringExtra("nickname");
	}

	private void initViews() {
		btn_complete = (Button) findViewById(R.id.btn_complete);
		btn_enter = (Button) findViewById(R.id.btn_enter);
		btn_complete.setOnClickListener(this);
		btn_enter.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_complete:
			Intent intent = new Intent(RegisterSuccessActivity.this,
					UserInfoUpdateActivity.class);
			// The nickname is forwarded so the next screen receives it along with "from" set to 0.
			intent.putExtra("from", 0);
			intent.putExtra("nickname", nickname);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		case R.id.btn_enter:
			Intent i = new Intent(RegisterSuccessActivity.this,
					MainActivity.class);
			startActivity(i);
			finish();
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		}
	}

}
