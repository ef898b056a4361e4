/*
 * Shows bidders in a grid of at most max cells, each with an avatar, a nickname, a price and a
 * marker for certain statuses. When there are more bidders than cells, the last cell becomes a
 * more cell with its own background and text in place of a bidder. Recycled cells reuse a tagged
 * ViewHolder. Both branches reset the views the other one changes, so a cell can switch between
 * the two kinds.
 */
package com.example.timemarket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.timemarket.R;
import com.example.timemarket.bean.MyUser;
import com.example.timemarket.common.ImageManager2;

import java.util.List;

public class GvBiddersAdapter extends BaseAdapter {

	private Context context;
	private List<MyUser> buyerList;
	/**
	 * This is the cell limit: getCount returns the smaller of the list size and this value.
	 */
	public static final int max = 8;

	
	public GvBiddersAdapter(Context context, List<MyUser> buyerList) {
		this.context = context;
		this.buyerList = buyerList;
	}
	
	@Override
	public int getCount() {
		// 10 buyers give 8 cells, and 3 buyers give 3.
		return buyerList.size() < max?buyerList.size():max;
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
		ViewHolder viewHolder = null;
		if(convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.gv_selltime_bidder_item, parent, false);
			viewHolder.iv_bid_winner = (ImageView)convertView.findViewById(R.id.iv_bid_winner);
			viewHolder.iv_new = (ImageView)convertView.findViewById(R.id.iv_new);
			viewHolder.tv_bid_winner_name = (TextView)convertView.findViewById(R.id.tv_bid_winner_name);
			viewHolder.tv_bid_price = (TextView)convertView.findViewById(R.id.tv_bid_price);
			viewHolder.fl_image = (FrameLayout)convertView.findViewById(R.id.fl_image);
			convertView.setTag(viewHolder);
		}else
			viewHolder = (ViewHolder)convertView.getTag();
		// The more cell replaces position 7 only when there are more than 8 buyers. With 10
		// buyers, cells 0 to 6 show buyers 0 to 6 and cell 7 reads more. With exactly 8, all eight
		// buyers show.
		if(buyerList.size() > max && position == max -1)
		{
			viewHolder.iv_bid_winner.setBackgroundResource(R.drawable.pack_up_n);
			// A recycled cell drops the buyer it showed.
			viewHolder.iv_bid_winner.setTag(null);
			viewHolder.iv_bid_winner.setImageDrawable(null);
			viewHolder.tv_bid_price.setText("");
			viewHolder.iv_new.setVisibility(View.GONE);
			viewHolder.tv_bid_winner_name.setText("更多");
		}else
		{
			MyUser buyer = buyerList.get(position);
			// A cell that was the more cell gets the placeholder back in place of its background.
			viewHolder.iv_bid_winner.setBackgroundResource(R.drawable.headpic_default);
			ImageManager2.from(context).displayImage(viewHolder.iv_bid_winner, buyer.getAvatar(), R.drawable.headpic_default);
			viewHolder.tv_bid_winner_name.setText(buyer.getNickName());
			// The price is shown with the yuan character appended.
			viewHolder.tv_bid_price.setText(buyer.getPrice()+"元");
			// Status 1 or 5 shows the new marker; any other hides it.
			viewHolder.iv_new.setVisibility(View.GONE);
			if(buyer.getStatus() == 1 || buyer.getStatus() == 5)
			{
				viewHolder.iv_new.setVisibility(View.VISIBLE);
			}else if(buyer.getStatus() == 2)
			{
				
			}
		}
		return convertView;
	}

	class ViewHolder{
		ImageView iv_bid_winner;
		TextView tv_bid_winner_name;
		TextView tv_bid_price;
		FrameLayout fl_image;
		ImageView iv_new;
	}
}
