/*
 * Shows the user's wallet amounts and links to recharge, withdrawal and the income and expense
 * details. onCreate starts a ThreadUtil balance query on a background thread; its reply reaches
 * handler on the main thread, which passes a successful result to receiveDataSuccuess to fill the
 * five amount fields. availableMoney, kept from that reply, decides whether withdrawal may start.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.timemarket.R;
import com.example.timemarket.common.PropertiesUtils;
import com.example.timemarket.common.Tool;
import com.example.timemarket.constant.ActionErrorCode;
import com.example.timemarket.threads.ThreadUtil;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的钱包
 */
public class MyWalletActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "MyWalletActivity";
	private Button btn_recharge,btn_withdraw_deposit,btn_detail;// 充值，提现，详细记录
	private TextView tv_balance,tv_bidding_balance, tv_blocked_balance, tv_withraw_balance, tv_available_balance;
	/**
	 * Zero until the balance reply is handled, so withdrawal is refused before then.
	 */
	double availableMoney;
	/**
	 * Up to two decimals with no trailing zeros: 12.5 shows "12.5", 3.456 shows "3.46", 10.0 shows
	 * "10".
	 */
	DecimalFormat df = new DecimalFormat("#.##");
	private ImageButton ib_back;
	private RelativeLayout rl_join_bidding, rl_bidding_freeze, rl_request_deposit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mywallet);
		init();
		queryBalance();
	}

	private void init() {
		initViews();
		initData();
	}
	
	private void initData() {

	}

	private void queryBalance() {
		try {
			JSONObject sendData = new JSONObject();
			// The request body is an empty object; ThreadUtil.QUERYBALANCE selects the call, and
			// the result comes back as a Message to handler.
			new Thread(new ThreadUtil(handler ,sendData, ThreadUtil.QUERYBALANCE)).start();
		} catch (Exception e) {
			e.printStackTrace();
			Tool.ShowMessage(MyWalletActivity.this, "请求数据过程有异常");
		}
	}

	private void initViews() {
		btn_recharge = (Button) findViewById(R.id.btn_recharge);
		btn_withdraw_deposit = (Button) findViewById(R.id.btn_withdraw_deposit);
		btn_detail = (Button) findViewById(R.id.btn_detail);
		tv_balance = (TextView) findViewById(R.id.tv_balance);
		tv_bidding_balance = (TextView) findViewById(R.id.tv_bidding_balance);
		tv_blocked_balance = (TextView) findViewById(R.id.tv_blocked_balance);
		tv_withraw_balance = (TextView) findViewById(R.id.tv_withraw_balance);
		tv_available_balance = (TextView) findViewById(R.id.tv_available_balance);
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		rl_join_bidding = (RelativeLayout) findViewById(R.id.rl_join_bidding);
		rl_bidding_freeze = (RelativeLayout) findViewById(R.id.rl_bidding_freeze);
		rl_request_deposit = (RelativeLayout) findViewById(R.id.rl_request_deposit);
		
		btn_recharge.setOnClickListener(this);
		btn_withdraw_deposit.setOnClickListener(this);
		btn_detail.setOnClickListener(this);
		ib_back.setOnClickListener(this);
		rl_join_bidding.setOnClickListener(this);
		rl_bidding_freeze.setOnClickListener(this);
		rl_request_deposit.setOnClickListener(this);
	}

	
	/**
	 * 服务器返回结果后，程序本身的处理方法。
	 */
	private Handler handler = new Handler() {
		// Created on the main thread, so this runs there and may change views. what == 1 carries
		// the reply JSON under "data"; any other value shows the network message, and a reply that
		// fails to parse closes the screen.
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				try {
					JSONObject jo = new JSONObject(bundle.getString("data"));
					int error = jo.getInt("error");
					// Any other error code is shown as the prompt text PropertiesUtils gives for
					// it.
					if (error == ActionErrorCode.NO_ERROR) {
						receiveDataSuccuess(jo);
					} else {
						Tool.ShowMessage(MyWalletActivity.this,PropertiesUtils.getPrompt(error));
					}
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			} else {
				Tool.ShowMessage(MyWalletActivity.this, "网络不太好哦，请检查~");
			}
		}
	};
	
		
	// 接受数据成功
	protected void receiveDataSuccuess(JSONObject jo) throws JSONException {
		int status = jo.getInt("error");
		if(status == ActionErrorCode.NO_ERROR) {
			double biddingMoney = jo.getDouble("biddingMoney");			
			double blockedMoney = jo.getDouble("blockedMoney");			
			double withdrawMoney = jo.getDouble("withdrawMoney");
			availableMoney = jo.getDouble("availableMoney");
			// These three use double's own text form, so 10.0 shows "10.0", unlike the available
			// and total amounts, which go through df.
			tv_bidding_balance.setText(new StringBuilder().append(biddingMoney).toString());
			tv_blocked_balance.setText(new StringBuilder().append(blockedMoney).toString());
			tv_withraw_balance.setText(new StringBuilder().append(withdrawMoney).toString());
			tv_available_balance.setText(new StringBuilder().append(df.format(availableMoney)).toString());
			
			double balance = jo.getDouble("balance");
			tv_balance.setText(new StringBuilder().append(df.format(balance)).toString());
		}else {
			Tool.ShowMessage(MyWalletActivity.this, "余额查询失败！");
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		case R.id.btn_recharge:
			Intent intent = new Intent(this,RechargeActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			break;
		case R.id.btn_detail:	//跳转到收支详细，默认全部
			detail(3);
			break;
		case R.id.rl_join_bidding:		//跳转到收支详细，默认参与竞标
			detail(0);
			break;
		case R.id.rl_bidding_freeze:		//跳转到收支详细，默认竞标保证金冻结
			detail(1);
			break;
		case R.id.rl_request_deposit:		//跳转到收支详细，默认请求者保证金
			detail(2);
			break;
			
		case R.id.btn_withdraw_deposit:
			withdraw();
			break;
		}
	}


	/**
	 * 提现
	 */
	private void withdraw() {
		// A value of 0.99 is refused here; 1.0 or more opens WithdrawDeposit with the amount as
		// "balance".
		if(availableMoney<1){
			Tool.ShowMessage(this, "可用余额不足1元，不能提现");
		}else {
			Intent intent = new Intent(this,WithdrawDeposit.class);
			intent.putExtra("balance", availableMoney);
			startActivity(intent);
			overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
		}
	}

	/**
	 * selection picks which DetailActivity tab opens first, as the click cases mark.
	 */
	private void detail(int selection) {
		Intent intent = new Intent(this,DetailActivity.class);
		intent.putExtra("selection", selection);
		startActivity(intent);
		overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
	}
}
