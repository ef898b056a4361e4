/*
 * Shows a withdrawal form: the stored payout account and the balance passed in by the caller are
 * loaded at start, and a tap on the request button checks the input before sending anything. The
 * checks either send the typed amount, offer the whole balance in a dialog, or show a message and
 * stop. Sending starts a ThreadUtil worker with the DEPOSIT action and shows a progress dialog.
 * The worker's reply comes back through depositHandler, which closes the dialog and shows the
 * result code's message.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.example.timemarket.R;
import com.example.timemarket.common.PropertiesUtils;
import com.example.timemarket.common.Tool;
import com.example.timemarket.constant.ActionErrorCode;
import com.example.timemarket.threads.ThreadUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawDeposit extends Activity implements OnClickListener
{
	private static final String TAG = "WithdrawDeposit";
	private EditText edit_alipay_account;
	private EditText edit_price;
	private Button btn_request_withdraw;
	private ImageButton ib_back;
	private Dialog proDialog;
	
	/**
	 * account holds the payout account saved in the myinfo preferences, or is empty when none was
	 * saved; deposit later overwrites it with the field's text. balance comes from the launching
	 * intent.
	 */
	String account;
	double balance;
	int price;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.withdraw_deposit);
		init();
		requestData();
	}

	private void init()
	{
		// initViews must run first, because initData writes into the account field and locks it.
		initViews();
		initData();
	}

	private void initData()
	{
		SharedPreferences preferences = getSharedPreferences("myinfo",MODE_PRIVATE);
		account = preferences.getString("alipayAccount", "");
		if(!account.isEmpty())
		{
			edit_alipay_account.setText(account);
			// A saved account is locked here, and request_withdraw still compares the field
			// against it.
			edit_alipay_account.setEnabled(false);
		}
		// Without a balance extra the balance is 0, so any positive amount is refused as exceeding
		// it.
		balance = getIntent().getDoubleExtra("balance", 0);
	}

	private void requestData()
	{
	}

	private void initViews()
	{
		btn_request_withdraw = (Button) findViewById(R.id.btn_request_withdraw);
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		edit_alipay_account = (EditText) findViewById(R.id.edit_alipay_account);
		edit_price = (EditText) findViewById(R.id.edit_price);
		btn_request_withdraw.setOnClickListener(this);
		ib_back.setOnClickListener(this);
	}

	protected void receiveDataSuccuess(JSONObject jo) throws JSONException {
		
	}

	/**
	 * The handler is created on the main thread, so its messages are handled there only after
	 * deposit has returned and assigned proDialog. The dialog is dismissed on success and on
	 * failure.
	 */
	private Handler depositHandler = new Handler(){
		public void handleMessage(Message msg)
		{
			proDialog.dismiss();
			Bundle bundle = msg.getData();
			// what 1 carries the server reply as a JSON string under data. A parse or key error is
			// only printed, and the user sees no message.
			if (msg.what == 1) {
				try {
					JSONObject jo = new JSONObject(bundle.getString("data"));
					receiveDepositSuccuess(jo);
				} catch (Exception e) {
					e.printStackTrace();
				} 
			} else {
				Tool.ShowMessage(WithdrawDeposit.this, "网络不太好哦，请检查~");
			}
		}
	};
	
	protected void receiveDepositSuccuess(JSONObject jo) throws JSONException
	{
		try
		{
			// NO_ERROR shows success. Any other code is turned into prompt text by
			// PropertiesUtils, whose IOException is only printed.
			int error = jo.getInt("error");
			if(error == ActionErrorCode.NO_ERROR)
			{
				Tool.ShowMessage(this, "提现成功！");
			}else
			{
				Tool.ShowMessage(this, PropertiesUtils.getPrompt(error));
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.ib_back:
			finish();
			break;
		case R.id.btn_request_withdraw:
			request_withdraw();
			break;
		default:
			break;
		}
	}
	
	private void request_withdraw() 
	{
		//判断账号不能为空
		String account_now = edit_alipay_account.getText().toString().trim();
		if(account_now.isEmpty())
		{
			Tool.ShowMessage(this, "请输入支付宝账号");
			return;
		}
		//判断账户相同
		if(!account.isEmpty() && !account.equals(account_now)) {
			Tool.ShowMessage(this, "与您充值时输入的支付宝账户不同，请核实");
			return;
		}
		String priceStr = edit_price.getText().toString().trim();
		if(priceStr.isEmpty())
		{
			Tool.ShowMessage(this, "请输入提现金额");
			return;
		}
		try {
			// Only whole numbers parse: 12.5 or any text gets the invalid-amount message.
			price = Integer.parseInt(priceStr);
		} catch (NumberFormatException e) {
			Tool.ShowMessage(this, "请输入正确的提现金额");
			return;
		}
		//判断余额不够
		if(price > balance)
		{
			Tool.ShowMessage(this, "对不起，您的可用余额不足");
			return;
		}
		//余额不少于100时提现金额不能小于100，余额小于100时弹出提示框全部提取
		if(balance >= 100 && price < 100)
		{
			Tool.ShowMessage(this, "对不起，您提现的金额必须大于100元");
			return;
		}else if(balance < 100)
		{
			// Below a balance of 100 the typed amount only has to pass the balance check. With
			// balance 80 and price 50 the user is still offered all 80.
			alert();
			return;
		}
		//判断大于1000
		if(price > 1000)
		{
			// This cap is reached only when balance and price are both at least 100. Balance 5000
			// with price 1500 stops here.
			Tool.ShowMessage(this, "提现金额不能大于1000元");
			return;
		}
		
		
		deposit(price);
	}
	
	private void alert() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您当前的可用余额少于100元，只能全部提取。是否提取可用余额？")
			.setPositiveButton("全部提取", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The cast drops the fraction, so a balance of 80.5 sends 80.
					deposit((int) balance);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		
	}

	private void deposit(int price) 
	{
		JSONObject sendData = new JSONObject();
		account = edit_alipay_account.getText().toString().trim();
		try
		{
			sendData.put("alipay", account);
			// The amount is sent as a string, and the account is read again from the field at send
			// time.
			sendData.put("money", price+"");
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		// The worker reports back to depositHandler. The progress dialog opens right after the
		// thread starts.
		new Thread(new ThreadUtil(depositHandler, sendData, ThreadUtil.DEPOSIT)).start();
		proDialog = Tool.getProDialog(this);
		proDialog.show();
	}
}
