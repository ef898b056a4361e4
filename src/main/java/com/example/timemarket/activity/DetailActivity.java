/*
 * Shows one of four money-detail lists for the current user, chosen by the "selection" extra: bids
 * in progress, frozen winning bids, pending withdrawals, or the available-balance ledger.
 * requestData starts a ThreadUtil request whose reply goes to the handler matching that selection.
 * The handler restores the list, hides the progress bar and, on success, calls receiveDataSuccuess
 * with a fixed position. receiveDataSuccuess picks the parser that turns the JSON array into
 * Detail beans in the shared detailList, then attaches a new DetaillAdapter and sets the title and
 * tips text.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.timemarket.R;
import com.example.timemarket.adapter.DetaillAdapter;
import com.example.timemarket.bean.Detail;
import com.example.timemarket.common.PropertiesUtils;
import com.example.timemarket.common.Tool;
import com.example.timemarket.constant.ActionErrorCode;
import com.example.timemarket.threads.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "DetailActivity";

	private ListView lv_detail;
	private ImageButton ib_back;
	private TextView tips;
	private TextView tv_title;
	private ProgressBar pb;
	/**
	 * Holds 0 to 3, read once from the Intent. It picks both the request type and the handler that
	 * gets the reply.
	 */
	private int selection;
	/**
	 * Shared by all four parsers and only ever appended to. requestData runs once per onCreate, so
	 * it holds the rows of a single list.
	 */
	List<Detail> detailList = new ArrayList<>();
	/**
	 * All four handlers follow the same reply rules: a what of 1 carries the JSON in the "data"
	 * string, and any other value is shown as a network problem. They differ in the position
	 * passed on and in how they report a parse failure.
	 */
	private Handler biddinghandler = new Handler() { // 参与竞拍中handler
		public void handleMessage(Message msg) {
			// Runs before the result is checked, so the spinner clears even when the request
			// failed.
			lv_detail.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				try {

					JSONObject jo = new JSONObject(bundle
							.getString("data"));
					int error = jo.getInt("error");
					if (error == ActionErrorCode.NO_ERROR) {
						// Position 0 makes receiveDataSuccuess parse the "bidding" array.
						receiveDataSuccuess(jo, 0);
					} else {
						Tool.ShowMessage(DetailActivity.this,
								PropertiesUtils.getPrompt(error));
					}

				} catch (Exception e1) {
					e1.printStackTrace();
					finish();
				}

			} else {
				Tool.ShowMessage(DetailActivity.this, "网络不太好哦，请检查~");
			}
		}
	};
	private Handler blockhandler = new Handler() { // 中标冻结中handler
		public void handleMessage(Message msg) {
			lv_detail.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				try {

					JSONObject jo = new JSONObject(bundle
							.getString("data"));
					int error = jo.getInt("error");
					if (error == ActionErrorCode.NO_ERROR) {
						// Position 1 selects the "block" array.
						receiveDataSuccuess(jo, 1);
					} else {
						Tool.ShowMessage(DetailActivity.this,
								PropertiesUtils.getPrompt(error));
					}

				} catch (Exception e) {
					e.printStackTrace();

					finish();
				}

			} else {
				Tool.ShowMessage(DetailActivity.this, "网络不太好哦，请检查~");
			}
		}
	};
	private Handler withdrawhandler = new Handler() { // 提现申请中handler
		public void handleMessage(Message msg) {
			lv_detail.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				try {

					JSONObject jo = new JSONObject(bundle
							.getString("data"));
					int error = jo.getInt("error");
					if (error == ActionErrorCode.NO_ERROR)
						receiveDataSuccuess(jo, 2);
					else {
						Tool.ShowMessage(DetailActivity.this,
								PropertiesUtils.getPrompt(error));
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Unlike the first two handlers, this one and the next also tell the user the
					// reply could not be processed before closing.
					Tool.ShowMessage(DetailActivity.this, "抱歉，返回数据处理异常");
					finish();
				}
			} else {
				Tool.ShowMessage(DetailActivity.this, "网络不太好哦，请检查~");
			}
		}
	};
	private Handler availablehandler = new Handler() { // 可用余额的handler
		public void handleMessage(Message msg) {
			lv_detail.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				try {

					JSONObject jo = new JSONObject(bundle
							.getString("data"));

					int error = jo.getInt("error");
					if (error == ActionErrorCode.NO_ERROR)
						receiveDataSuccuess(jo, 3);

					else {
						Tool.ShowMessage(DetailActivity.this,
								PropertiesUtils.getPrompt(error));
					}

				} catch (Exception e) {
					e.printStackTrace();
					Tool.ShowMessage(DetailActivity.this, "抱歉，返回数据处理异常");
					finish();
				}
			} else {
				Tool.ShowMessage(DetailActivity.this, "网络不太好哦，请检查~");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);
		// init() must run first, because requestData toggles lv_detail and pb.
		init();
		requestData();
		// The request has only been started at this point, so the list is still empty here.
		test();
	}

	private void init() {
		initViews();
		initData();
	}

	private void initData() {

		selection = getIntent().getIntExtra("selection", 0);
	}

	private void requestData() {
		JSONObject sendData = new JSONObject();
		switch (selection) {
		case 0: // 参与拍卖中
			// thread is declared in this case, but switch cases share one scope, so the later
			// cases reuse the same variable after assigning it.
			Thread thread = new Thread(new ThreadUtil(biddinghandler,
					sendData, ThreadUtil.DETAIL_BIDDING));
			thread.start();
			break;
		case 1:
			thread = new Thread(new ThreadUtil(blockhandler, sendData, ThreadUtil.DETAIL_BLOCK));
			thread.start();
			break;
		case 2:
			thread = new Thread(new ThreadUtil(withdrawhandler, sendData, ThreadUtil.DETAIL_WITHDRAW));
			thread.start();
			break;

		case 3:
			thread = new Thread(new ThreadUtil(availablehandler, sendData, ThreadUtil.DETAIL_AVAILABLE));
			thread.start();
			break;
		// An unknown selection starts no request, so the progress bar set below stays visible.
		default:
			break;
		}

		// Hidden until a handler reports back.
		lv_detail.setVisibility(View.GONE);
		pb.setVisibility(View.VISIBLE);

	}

	private void initViews() {

		lv_detail = (ListView) findViewById(R.id.lv_detail);
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		ib_back.setOnClickListener(this);
		tips = (TextView) findViewById(R.id.tips_tv);
		tv_title = (TextView) findViewById(R.id.tv_title);
		pb = (ProgressBar) findViewById(R.id.pb);
	}

	protected void receiveDataSuccuess(JSONObject jo, int position)
			throws JSONException {

		// position comes from the handler, not from selection, though both use the same 0 to 3
		// mapping.
		if (position == 0) // 参与拍卖中
			setBiddingList(jo);
		else if (position == 1) // 中标冻结中
			setBlockList(jo);
		else if (position == 2) // 提现申请中
			setWithDrawList(jo);
		else if (position == 3) // 可用余额
			setAvailableList(jo);
	}

	private void setBiddingList(JSONObject jo) throws JSONException {

		JSONArray biddingList = jo.getJSONArray("bidding");
		// Each row takes its times and seller nickname from the nested product and its user
		// object, and the user's own bid from "myprice". Any missing key throws JSONException,
		// which the handler answers by closing the screen.
		for (int i = 0; i < biddingList.length(); i++) {
			JSONObject biddetail = biddingList.getJSONObject(i);
			JSONObject product = biddetail.getJSONObject("product");
			Detail detail = new Detail();
			// Label 0 marks the row as an in-progress bid for the adapter.
			detail.setLable(0);
			detail.setStartTime(product.getLong("startTime"));
			detail.setEndTime(product.getLong("endTime"));
			detail.setNickname(product.getJSONObject("user").getString(
					"nickname"));
			detail.setTime(biddetail.getLong("executeTime"));
			detail.setPrice(biddetail.getInt("myprice"));
			detailList.add(detail);
		}

		tips.setText(getResources().getString(R.string.join_bidding));

		lv_detail.setAdapter(new DetaillAdapter(this, detailList));
		tv_title.setText("参与竞拍中");
	}

	private void setBlockList(JSONObject jo) throws JSONException {

		JSONArray blockList = jo.getJSONArray("block");
		for (int i = 0; i < blockList.length(); i++) {
			JSONObject blockdetail = blockList.getJSONObject(i);
			JSONObject product = blockdetail.getJSONObject("product");
			Detail detail = new Detail();
			// Same fields as setBiddingList, but with label 1 and read from the "block" array.
			detail.setLable(1);
			detail.setStartTime(product.getLong("startTime"));
			detail.setEndTime(product.getLong("endTime"));
			detail.setNickname(product.getJSONObject("user").getString(
					"nickname"));
			detail.setTime(blockdetail.getLong("executeTime"));
			detail.setPrice(blockdetail.getInt("myprice"));
			detailList.add(detail);
		}
		tips.setText(getResources().getString(R.string.bidding_freeze));
		lv_detail.setAdapter(new DetaillAdapter(this, detailList));
		tv_title.setText("中标冻结中");

	}

	private void setWithDrawList(JSONObject jo) throws JSONException {

		JSONArray withdrawList = jo.getJSONArray("withdrawList");
		for (int i = 0; i < withdrawList.length(); i++) {
			JSONObject withdrawdetail = withdrawList.getJSONObject(i);
			Detail detail = new Detail();
			detail.setLable(2);
			// Withdrawal rows carry only a creation time and an integer amount, with no product or
			// nickname.
			detail.setTime(withdrawdetail.getLong("createTime"));
			detail.setPrice(withdrawdetail.getInt("money"));
			detailList.add(detail);
		}
		tips.setText(getResources().getString(R.string.deposit_applying));
		lv_detail.setAdapter(new DetaillAdapter(this, detailList));
		tv_title.setText("提现申请中");
	}

	private void setAvailableList(JSONObject jo) throws JSONException {

		JSONArray availableList = jo.getJSONArray("detail");
		for (int i = 0; i < availableList.length(); i++) {
			JSONObject availabledetail = availableList.getJSONObject(i);
			Detail detail = new Detail();
			detail.setLable(3);
			detail.setTime(availabledetail.getLong("executeTime"));
			// Ledger amounts are read as double, unlike the integer prices of the other lists.
			detail.setDouprice(availabledetail.getDouble("money"));
			detail.setType(availabledetail.getString("type"));
			// An entry whose nickname is absent or JSON null leaves nickname, start and end time
			// unset. An entry that has one must also carry startTime and endTime.
			if (!availabledetail.isNull("nickname")) {
				detail.setNickname(availabledetail.getString("nickname"));
				detail.setStartTime(availabledetail.getLong("startTime"));
				detail.setEndTime(availabledetail.getLong("endTime"));
			}
			detailList.add(detail);
		}
		// The ledger has no tips text, so the view is hidden rather than filled.
		tips.setVisibility(View.GONE);
		lv_detail.setAdapter(new DetaillAdapter(this, detailList));
		tv_title.setText("明细");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;

		default:
			break;
		}
	}

	private void test() {

		// Gives the list an adapter over detailList before any reply arrives. Each parser later
		// replaces it with a new adapter over the same list.
		DetaillAdapter adapter = new DetaillAdapter(this, detailList);
		lv_detail.setAdapter(adapter);
	}

}
