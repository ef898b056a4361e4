/*
 * Top-up form that reads an account and an amount and checks them. It then sends them as a
 * RECHARGE request on a background ThreadUtil while a progress dialog is shown. The reply comes
 * back to handler, which dismisses the dialog and shows one of three things: success, the server's
 * prompt for the error code, or a network message.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.example.timemarket.R;
import com.example.timemarket.common.PropertiesUtils;
import com.example.timemarket.common.Tool;
import com.example.timemarket.constant.ActionErrorCode;
import com.example.timemarket.threads.ThreadUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值：通过支付宝向余额充值
 */
public class RechargeActivity extends Activity implements View.OnClickListener {

	private EditText edit_account, edit_price;
	private Dialog proDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge);
		edit_account = (EditText) findViewById(R.id.edit_account);
		edit_price = (EditText) findViewById(R.id.edit_price);
		findViewById(R.id.btn_recharge_fromalipay).setOnClickListener(this);
		findViewById(R.id.ib_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_recharge_fromalipay:
			recharge();
			break;
		case R.id.ib_back:
			finish();
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		}
	}

	private void recharge() {
		String account = edit_account.getText().toString().trim();
		String price = edit_price.getText().toString().trim();
		// Both fields are trimmed first, so input made only of spaces counts as empty.
		if (account.isEmpty() || price.isEmpty()) {
			Tool.ShowMessage(this, "支付宝账户和充值金额不能为空！");
			return;
		}
		// The amount must be a whole number from 1 to 9999999 with no leading zero. For example,
		// "50" passes, while "050", "0", "12.5" and "10000000" fail.
		if (!price.matches("^[1-9]\\d{0,6}$")) {
			Tool.ShowMessage(this, "请输入正确的充值金额！");
			return;
		}
		JSONObject sendData = new JSONObject();
		try {
			sendData.put("alipay", account);
			// The money value is sent as the string that was typed, not as a number.
			sendData.put("money", price);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new Thread(new ThreadUtil(handler, sendData, ThreadUtil.RECHARGE)).start();
		proDialog = Tool.getProDialog(this);
		proDialog.show();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			proDialog.dismiss();
			// A what of 1 means a reply with a JSON body under "data". Any other value is reported
			// as a network problem.
			if (msg.what == 1) {
				try {
					JSONObject jo = new JSONObject(msg.getData().getString("data"));
					int error = jo.getInt("error");
					if (error == ActionErrorCode.NO_ERROR) {
						Tool.ShowMessage(RechargeActivity.this, "充值成功！");
					} else {
						// A non-zero code is turned into prompt text by PropertiesUtils.getPrompt.
						Tool.ShowMessage(RechargeActivity.this, PropertiesUtils.getPrompt(error));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Tool.ShowMessage(RechargeActivity.this, "网络不太好哦，请检查~");
			}
		}
	};
}
