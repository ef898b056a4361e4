/*
 * Lists every bidder on a listing with avatar, nickname and bid price, and opens a bidder's page
 * when a row is tapped. The list arrives in the launching intent's "bundle" extra and is read once
 * in onCreate. BuyersAdapter and the click listener both index into that same buyerList, so row
 * positions and bidders always match.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.timemarket.R;
import com.example.timemarket.bean.MyUser;
import com.example.timemarket.common.ImageManager2;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有竞拍人列表(竞拍人超过8个时从"更多"进入)
 */
public class AllBuyersActivity extends Activity {
	private ListView lv_buyers;
	private List<MyUser> buyerList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lv_selltime_bidder);
		// The whole buyer list is element 0 of "buyerList".
		ArrayList list = getIntent().getBundleExtra("bundle").getParcelableArrayList("buyerList");
		// The unchecked cast requires element 0 to be a List of MyUser. Any other shape throws a
		// ClassCastException here.
		buyerList = (List<MyUser>) list.get(0);
		findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv_buyers = (ListView) findViewById(R.id.lv_buyers);
		lv_buyers.setAdapter(new BuyersAdapter());
		lv_buyers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the user id is passed (no productid), so the screen shows his page without
				// the winner-selection bar.
				Intent intent = new Intent(AllBuyersActivity.this, BidWinnerSelectionActivity.class);
				intent.putExtra("userid", buyerList.get(position).getUserId());
				startActivity(intent);
				overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			}
		});
	}

	/**
	 * Rows map one-to-one to buyerList positions, and each row's id is its position.
	 */
	private class BuyersAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return buyerList.size();
		}

		@Override
		public Object getItem(int position) {
			return buyerList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A new row is inflated only when there is no recycled view. A reused row has all
				// three fields overwritten below.
				convertView = LayoutInflater.from(AllBuyersActivity.this).inflate(R.layout.lv_selltime_bidder_item, parent, false);
			}
			ImageView iv_bidder = (ImageView) convertView.findViewById(R.id.iv_bidder);
			TextView tv_bidder_name = (TextView) convertView.findViewById(R.id.tv_bidder_name);
			TextView tv_bid_price = (TextView) convertView.findViewById(R.id.tv_bid_price);
			MyUser buyer = buyerList.get(position);
			// The avatar is loaded through ImageManager2, with headpic_default passed as the
			// default image.
			ImageManager2.from(AllBuyersActivity.this).displayImage(iv_bidder, buyer.getAvatar(), R.drawable.headpic_default);
			tv_bidder_name.setText(buyer.getNickName());
			// The price is shown as its value followed by the yuan sign. For example, 25 becomes
			// "25元".
			tv_bid_price.setText(buyer.getPrice() + "元");
			return convertView;
		}
	}
}
