/*
 * Lists account records, one row per Detail, with a sentence, an amount and the record's time. The
 * sentence is chosen by the record's label: bid placed, bid won, withdrawal requested, or, for
 * label 3, by a type string. The sentence names the other user and the traded time slot. Label 3
 * rows show getDouprice and the other labels show getPrice.
 */
package com.example.timemarket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.timemarket.R;
import com.example.timemarket.bean.Detail;

import java.text.SimpleDateFormat;
import java.util.List;

public class DetaillAdapter extends BaseAdapter {
	private Context context;
	private List<Detail> detailList;
	/**
	 * This field holds the sentence for the row being bound, and it is read only within the same
	 * getView call.
	 */
	private String string;

	public DetaillAdapter(Context context, List<Detail> detailList) {
		this.context = context;
		this.detailList = detailList;
	}
	
	@Override
	public int getCount() {
		return detailList.size();
	}

	@Override
	public Object getItem(int position) {
		return detailList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// The child views are looked up only when a row is inflated. Recycled rows reuse the
		// holder kept in their tag.
		if(convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.lv_detail_item, parent, false);
			viewHolder.tv_lable = (TextView)convertView.findViewById(R.id.tv_lable);
			viewHolder.tv_time = (TextView)convertView.findViewById(R.id.tv_time);
			viewHolder.tv_price = (TextView)convertView.findViewById(R.id.tv_price);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		Detail detail = detailList.get(position);
		int lable = detail.getLable();
		// sdf formats the record time with seconds. startsdf and endsdf format the slot, the end
		// with hour and minute only, so the slot's shown date is the start's.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		SimpleDateFormat startsdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		SimpleDateFormat endsdf = new SimpleDateFormat("HH:mm");
		// Only labels 0 to 3 set the sentence and the amount. Any other label leaves those two
		// views untouched.
		switch (lable) {
		case 0:
			string = "您竞拍了"+detail.getNickname()+"发布的"+startsdf.format(detail.getStartTime())+"~"+endsdf.format(detail.getEndTime())+"的时间";
			viewHolder.tv_lable.setText(string);
			viewHolder.tv_price.setText(detail.getPrice()+"");
			break;
		case 1:
			string = "您中标了"+detail.getNickname()+"发布的"+startsdf.format(detail.getStartTime())+"~"+endsdf.format(detail.getEndTime())+"的时间";
			viewHolder.tv_lable.setText(string);
			viewHolder.tv_price.setText(detail.getPrice()+"");
			break;
		case 2:
			string = "您申请了提现";
			viewHolder.tv_lable.setText(string);
			viewHolder.tv_price.setText(detail.getPrice()+"");
			break;
		case 3:
			// Label 3 needs a non-null type. Each known type string picks its own sentence, and an
			// unknown type gives an empty one.
			String type = detail.getType();
			if(type.equals("BiddingPay")) {
				string = "您已支付"+detail.getNickname()+"发布的"+startsdf.format(detail.getStartTime())+"~"+endsdf.format(detail.getEndTime())+"的时间";
			} else if(type.equals("BiddingGet")) {
				string = detail.getNickname()+"已支付您发布的"+startsdf.format(detail.getStartTime())+"~"+endsdf.format(detail.getEndTime())+"的时间";
			} else if(type.equals("BiddingBlock")) {
				string = "您中标了"+detail.getNickname()+"发布的"+startsdf.format(detail.getStartTime())+"~"+endsdf.format(detail.getEndTime())+"的时间";
			} else if(type.equals("BiddingOn")) {
				string = "您正在竞拍"+detail.getNickname()+"发布的"+startsdf.format(detail.getStartTime())+"~"+endsdf.format(detail.getEndTime())+"的时间";
			} else if(type.equals("WithdrawBlock")) {
				string = "提现申请中";
			} else if(type.equals("WithdrawFin")) {
				string = "提现成功";
			} else if(type.equals("Recharge")) {
				string = "充值";
			} else {
				string = "";
			}
			viewHolder.tv_lable.setText(string);
			viewHolder.tv_price.setText(detail.getDouprice()+"");
			break;

		default:
			break;
		}
		// The record time is set for every label.
		viewHolder.tv_time.setText(sdf.format(detail.getTime()));
		return convertView;
	}
	class ViewHolder {
		TextView tv_lable;
		TextView tv_time;
		TextView tv_price;
	}
}
