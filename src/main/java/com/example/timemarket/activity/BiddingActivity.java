/*
 * Lets the user bid on an item at or above a minimum price passed in the launching Intent, after
 * checking the bid against the account balance. onCreate wires the views, fills the price box with
 * the minimum, then starts a balance query on a background ThreadUtil. qhandler receives that
 * reply on the UI thread and stores the balance. Pressing pay opens a confirm dialog; pay() checks
 * the typed price against minPrice and balance, then reqbidding() sends the bid, and bhandler
 * routes its reply to reBiddingResult. Each request shows the shared proDialog, and the matching
 * handler dismisses it.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.fiker.lib.iphoneDialog.iphoneDialogBuilder;

import com.example.timemarket.R;
import com.example.timemarket.common.PropertiesUtils;
import com.example.timemarket.common.Tool;
import com.example.timemarket.constant.ActionErrorCode;
import com.example.timemarket.threads.ThreadUtil;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class BiddingActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "BiddingActivity";
	private Button btn_recharge;
	private ImageButton ib_back;
	private Button btn_pay;
	private Dialog proDialog;
	private TextView tv_balance;
	private EditText edit_auction;
	/**
	 * Available money from the last balance reply. It stays 0.0 until qhandler succeeds, so until
	 * then any positive price counts as insufficient in pay().
	 */
	double balance;
	int minPrice;
	/**
	 * Last parsed bid amount, written by pay() and read by reqbidding() when it builds the
	 * request.
	 */
	int price;
	/**
	 * Always formats with two decimals: 12.5 becomes "12.50" and 3 becomes "3.00".
	 */
	DecimalFormat df = new DecimalFormat("######0.00");
	/**
	 * Created while the activity is built, so replies posted from the background thread arrive on
	 * this thread and can update views. A what of 1 carries the reply JSON in the "data" string;
	 * any other value is reported as a network problem. A parse failure closes the screen.
	 */
	private Handler qhandler = new Handler() {
		// 查询余额handler
		public void handleMessage(Message msg) {

			// Dismissed first so the spinner goes away whatever the outcome.
			proDialog.dismiss();
			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				try {

					JSONObject jo = new JSONObject(bundle
							.getString("data"));
					int error = jo.getInt("error");
					if (error == ActionErrorCode.NO_ERROR) {

						receiveBalanceSuccuess(jo);
					} else {
						Tool.ShowMessage(BiddingActivity.this,
								PropertiesUtils.getPrompt(error));
					}

				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			} else {
				Tool.ShowMessage(BiddingActivity.this, "网络不太好哦，请检查~");
			}
		}
	};
	/**
	 * Follows the same reply rules as qhandler, but for the bid request, and shares proDialog with
	 * it.
	 */
	private Handler bhandler = new Handler() { // 发起竞拍handler

		public void handleMessage(Message msg) {

			proDialog.dismiss();
			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				try {

					JSONObject jo = new JSONObject(bundle
							.getString("data"));
					int error = jo.getInt("error");
					if (error == ActionErrorCode.NO_ERROR) {

						reBiddingResult(jo);
					} else {
						Tool.ShowMessage(BiddingActivity.this,
								PropertiesUtils.getPrompt(error));
					}

				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			} else {
				Tool.ShowMessage(BiddingActivity.this, "网络不太好哦，请检查~");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.bidding);
		init();
		queryBalance();
	}

	private void init() {

		initViews(); // 初始化界面元素
		initData(); // 初始化数据

	}

	private void initData() { // 初始化数据

		// A missing extra gives 0, so then any non-negative whole bid passes the minimum check.
		minPrice = getIntent().getIntExtra("minprice", 0);

		String strPrice = String.valueOf(minPrice);

		edit_auction.setText(strPrice);

		// 设置光标在文本最后面

		edit_auction.setSelection(strPrice.length());
	}

	private void queryBalance() { // 进入界面发送查询余额

		try {

			// Empty body: the balance query sends no fields of its own.
			JSONObject sendData = new JSONObject();
			Thread thread = new Thread(new ThreadUtil(qhandler, sendData, ThreadUtil.QUERYBALANCE));
			thread.start();
			proDialog = Tool.getProDialog(this);

			proDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			Tool.ShowMessage(this, "请求数据过程有异常");
		}
	}

	private void reqbidding() { // 竞拍请求

		try {
			JSONObject sendData = new JSONObject();
			int productid = getIntent().getIntExtra("productid", 0);
			// Both values go as strings; productid is 0 when the extra is missing.
			sendData.put("productid", productid + "");
			sendData.put("price", price + "");
			Thread thread = new Thread(new ThreadUtil(bhandler, sendData, ThreadUtil.POSTTOBUY));
			thread.start();
			proDialog = Tool.getProDialog(this);

			proDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			Tool.ShowMessage(this, "请求数据过程有异常");
		}

	}

	private void initViews() { // 初始化界面元素

		btn_recharge = (Button) findViewById(R.id.btn_recharge);
		btn_pay = (Button) findViewById(R.id.btn_pay);
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		tv_balance = (TextView) findViewById(R.id.tv_balance);
		edit_auction = (EditText) findViewById(R.id.edit_auction);
		btn_recharge.setOnClickListener(this);
		btn_pay.setOnClickListener(this);
		ib_back.setOnClickListener(this);
	}

	protected void receiveBalanceSuccuess(JSONObject jo) // 处理查询余额返回的数据
			throws JSONException {

		int status = jo.getInt("error");
		if (status == ActionErrorCode.NO_ERROR) {
			balance = jo.getDouble("availableMoney");
			tv_balance.setText(new StringBuilder(df.format(balance)).append("元")
					.toString());
		} else {
			Tool.ShowMessage(this, "余额查询失败！");
			finish();
		}
	}

	protected void reBiddingResult(JSONObject jo) throws JSONException {

		// Each listed error code maps to its own message. A code outside the list shows nothing
		// and leaves the screen open.
		int status = jo.getInt("error");
		if (status == ActionErrorCode.NO_ERROR) {
			// RESULT_OK tells the launching activity the bid went through before this screen
			// closes.
			setResult(RESULT_OK);
			finish();
		} else if (status == ActionErrorCode.BIDDING_PARA_LACK)
			Tool.ShowMessage(this, "参数不足！");
		else if (status == ActionErrorCode.BIDDING_USER_NOT_EXISTS)
			Tool.ShowMessage(this, "竞拍用户不存在！");
		else if (status == ActionErrorCode.BIDDING_PRODUCT_NOT_EXISTS)
			Tool.ShowMessage(this, "竞拍产品不存在！");
		else if (status == ActionErrorCode.BIDDING_DATABASE_WR_ERROR)
			Tool.ShowMessage(this, "竞拍数据库读写错误！");
		else if (status == ActionErrorCode.BIDDING_BALANCE_LACK)
			Tool.ShowMessage(this, "竞拍金额不足！");
		else if (status == ActionErrorCode.BIDDING_NOT_EXISTS)
			Tool.ShowMessage(this, "竞拍不存在！");
		else if (status == ActionErrorCode.BIDDING_MONEY_ERROR)
			Tool.ShowMessage(this, "竞拍冻结金额错误！");
		else if (status == 613)
			Tool.ShowMessage(this, "报价低于标记！");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.btn_recharge:
			recharge();
			break;
		case R.id.btn_pay:
			alert();
			break;
		default:
			break;
		}

	}

	private void recharge() { // 充值

		Intent intent = new Intent(this, RechargeActivity.class);
		startActivity(intent);
		// Finishing here means leaving the recharge screen does not return to this bid form.
		// overridePendingTransition, called right after, applies tran_in and tran_out to the
		// switch.
		finish();
		overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
	}

	private void alert() { // 提示框
		new iphoneDialogBuilder(this)
				.setMessage("确认竞拍该时间吗")
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								dialog.dismiss();

							}
						}).setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// pay() may still reject the price. It runs before the confirm dialog is
						// dismissed.
						pay();
						dialog.dismiss();
					}
				}).create().show();
	}

	private void pay() { // 支付

		try {
			// trim lets " 80 " parse. An empty box or a decimal such as "80.5" throws and falls
			// into the catch.
			price = Integer.parseInt(edit_auction.getText().toString().trim());
		} catch (NumberFormatException e) {
			// 输入为空或不是整数时按低于拍卖价处理
			Tool.ShowMessage(this, "对不起，竞拍价不能少于拍卖价(" + minPrice + "元)");
			edit_auction.requestFocus();
			return;
		}

		// With minPrice 50: 40 is rejected here, 80 with balance 60.00 opens the recharge dialog,
		// and 55 with balance 60.00 is sent. The int price is widened to double for the balance
		// check.
		if (price < minPrice) {
			Tool.ShowMessage(this, "对不起，竞拍价不能少于拍卖价(" + minPrice + "元)");
			edit_auction.requestFocus();
		} else if (price > balance) {
			new iphoneDialogBuilder(this)
					.setMessage("余额不足")
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();

								}
							}).setPositiveButton("充值", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// recharge() finishes this activity, so the screen closes along with
							// the dialog.
							recharge();
						}
					}).create().show();
		} else {
			reqbidding();
		}
	}

}
