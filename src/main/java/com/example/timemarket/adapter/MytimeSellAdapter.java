/*
 * Binds the seller's own list of time products to list rows. Each row shows the start date and
 * weekday, the time span, the price, the area, skill names decoded from numeric codes, the
 * description, the bidder count and the highest price. It then picks the status text, the result
 * banner and whether the delete icon shows, based on the status code and the current time relative
 * to start and end. Delete and status-refresh requests run on background threads through
 * ThreadUtil, and their replies come back to Handlers; a successful delete removes the row and
 * redraws the list. Tapping a bidder cell opens either the full buyer list or the winner-selection
 * screen.
 */
package com.example.timemarket.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.timemarket.R;
import com.example.timemarket.activity.AllBuyersActivity;
import com.example.timemarket.activity.BidWinnerSelectionActivity;
import com.example.timemarket.bean.MyUser;
import com.example.timemarket.bean.Product;
import com.example.timemarket.common.DensityUtil;
import com.example.timemarket.common.PropertiesUtils;
import com.example.timemarket.common.TimeUtil;
import com.example.timemarket.common.Tool;
import com.example.timemarket.constant.ActionErrorCode;
import com.example.timemarket.constant.Constant;
import com.example.timemarket.threads.ThreadUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MytimeSellAdapter extends BaseAdapter {
	private Context context;
	private List<Product> sellList;
	/**
	 * Index into sellList of the row whose delete reply is being handled; -1 means none. Each
	 * request sets it to its own row just before its reply is handled.
	 */
	private boolean isFirst=true;
	/**
	 * Grid height in pixels, shared by all rows. A row with one to four bidders uses half of it
	 * and a row with more bidders uses all of it; if it is still 0 when a row with more than four
	 * bidders binds, it becomes 209dp.
	 */
	private int height;
	private int delPosition=-1;
	
	/**
	 * Handles delete replies. what == 1 means a reply arrived with its JSON text under "data"; any
	 * other value shows a network prompt.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			Bundle bundle=msg.getData();
			
			if(msg.what==1){
				try {
					JSONObject jsonObject = new JSONObject(bundle.getString("data"));
					int error=jsonObject.getInt("error");
					
					// Success removes the row. Code 620 gets its own prompt telling the user to
					// delete the next day. Any other code is turned into a prompt by
					// PropertiesUtils.getPrompt.
					switch (error) {
					case ActionErrorCode.NO_ERROR:
						// -1 means no row to remove; for example, the clicked row has already left
						// the list, so indexOf returned -1. The index is reset afterwards so a
						// later reply cannot reuse it.
						if(delPosition!=-1){
							Log.d("delPosition", delPosition+"");
							sellList.remove(delPosition);
							MytimeSellAdapter.this.notifyDataSetChanged();
							delPosition=-1;
						}
						break;
					case 620:
						Tool.ShowMessage(context, "数据更新中，请第二天进行删除");
						break;
					default:
						Tool.ShowMessage(context, PropertiesUtils.getPrompt(error));
						break;
					}
					
				} catch (Exception e) {
					// Unparsable JSON or a missing "error" key is only logged; the user sees
					// nothing.
					e.printStackTrace();
				}
				
			}else{
				Tool.ShowMessage(context, "网络不太好哦，请检查~");
			}
		}
	};
	
	/**
	 * Handles replies to refreshServer. Success does nothing visible; only error codes and network
	 * failures are shown.
	 */
	private Handler refhandler=new Handler(){
		public void handleMessage(Message msg) {
			Bundle bundle=msg.getData();
			
			if(msg.what==1){
				try {
					JSONObject jsonObject = new JSONObject(bundle.getString("data"));
					int error=jsonObject.getInt("error");
					
					switch (error) {
					case ActionErrorCode.NO_ERROR:
						break;
					default:
						Tool.ShowMessage(context, PropertiesUtils.getPrompt(error));
						break;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}else{
				Tool.ShowMessage(context, "网络不太好哦，请检查~");
			}
		}
	};
	
	public MytimeSellAdapter(Context context, List<Product> sellList) {
		super();
		this.context = context;
		this.sellList = sellList;
	}

	@Override
	public int getCount() {
		return sellList.size();
	}

	@Override
	public Object getItem(int position) {
		return sellList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift when a row above is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Product pro = sellList.get(position);
		final ViewHolder viewHolder;
		// Inflates and looks up child views only for a new row; a recycled row reuses the holder
		// stored in its tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.lv_selltime_item, parent,false);
			viewHolder.tv_date=(TextView) convertView.findViewById(R.id.tv_date);
			viewHolder.tv_remindTime = (TextView) convertView.findViewById(R.id.tv_remindTime);
			viewHolder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
			viewHolder.iv_del = (ImageView) convertView.findViewById(R.id.iv_delete);
			viewHolder.tv_timespan=(TextView) convertView.findViewById(R.id.tv_timespan);
			viewHolder.tv_price=(TextView) convertView.findViewById(R.id.tv_price);
			viewHolder.tv_totaltime=(TextView) convertView.findViewById(R.id.tv_totaltime);
			viewHolder.tv_address=(TextView) convertView.findViewById(R.id.tv_address);
			viewHolder.tv_skill=(TextView) convertView.findViewById(R.id.tv_skill);
			viewHolder.tv_describe=(TextView) convertView.findViewById(R.id.tv_describe);
			viewHolder.tv_autctioner=(TextView) convertView.findViewById(R.id.tv_autctioner);
			viewHolder.tv_maxPrice=(TextView) convertView.findViewById(R.id.tv_maxPrice);
			viewHolder.gv_selltime_bidder = (GridView)convertView.findViewById(R.id.gv_selltime_bidder);
			viewHolder.ll_result=(LinearLayout) convertView.findViewById(R.id.ll_result);
			viewHolder.iv_bidding_result=(ImageView) convertView.findViewById(R.id.iv_bidding_result);
			viewHolder.tv_selling_result=(TextView) convertView.findViewById(R.id.tv_selling_result);
			viewHolder.isolation=convertView.findViewById(R.id.isolation);
			
			convertView.setTag(viewHolder);
			
		} else {
			viewHolder = (MytimeSellAdapter.ViewHolder) convertView.getTag();
		}
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
		long startTime = pro.getStartTime();
		long endTime = pro.getEndTime();
		Date startDate = new Date(startTime);
		String date = sdf.format(startDate);
		Calendar c = Calendar.getInstance();
		c.setTime(startDate);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes Constant.week from 0; a
		// Sunday start reads week[0].
		String day_of_week = Constant.week[c.get(Calendar.DAY_OF_WEEK)
				- 1];
		viewHolder.tv_date.setText(date + " " + day_of_week);
		SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
		Date d1 = new Date(startTime);
		Date d2 = new Date(endTime);
		String totaltime = Tool.interval(sdf1.format(d1), sdf1.format(d2));
		viewHolder.tv_price.setText(pro.getPrice()+"");
		viewHolder.tv_totaltime.setText("元/" + totaltime + "小时");
		viewHolder.tv_timespan.setText(sdf1.format(d1) + "-" + sdf1.format(d2));
		viewHolder.tv_address.setText(pro.getArea());
		// Each comma-separated code k selects skill[k / 100][k % 100]; for example, 203 gives
		// skill[2][3]. A non-numeric code throws NumberFormatException.
		String[] array = pro.getSkill().split(",");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			int k = Integer.parseInt(array[i]);
			int m = k / 100;
			int n = k % 100;
			sb.append(Constant.skill[m][n] + ",");
		}
		// Drops the comma added after the last skill name.
		sb.deleteCharAt(sb.length() - 1);
		viewHolder.tv_skill.setText(sb.toString());
		viewHolder.tv_describe.setText(pro.getDesc());
		viewHolder.tv_autctioner.setText(pro.getBuyer_count() + "人竞拍");
		viewHolder.tv_maxPrice.setText("(目前最高价" + (pro.getHighest_price()) + "元)");
		
		// A recycled row may carry visibility left by an earlier row's status, so all three views
		// are shown again before the status branches.
		viewHolder.tv_remindTime.setVisibility(View.VISIBLE);
		viewHolder.tv_status.setVisibility(View.VISIBLE);
		viewHolder.iv_del.setVisibility(View.VISIBLE);
		
		
		////////////////////////各种状态数据显示///////////////////////
		viewHolder.ll_result.setVisibility(View.VISIBLE);
		viewHolder.iv_bidding_result.setVisibility(View.VISIBLE);
		viewHolder.tv_selling_result.setVisibility(View.VISIBLE);
		viewHolder.iv_bidding_result.setImageResource(R.drawable.horn_other);
		viewHolder.tv_selling_result.setTextColor(context.getResources().getColor(R.color.filter_tv_selected));
		Date date1 = new Date();
		long now = date1.getTime();
		int status = pro.getStatus();
		final List<MyUser> buyerList=pro.getAuctionList();
		
		// Status 0: no winner chosen yet. If the start time has already passed, a refresh request
		// is sent on every bind of this row.
		if (status == 0) {
			if(startTime<now){
				refreshServer(pro.getProudctId());
			}
				try {
					// With no bidders, a delete listener is attached, but the icon and the status
					// text stay hidden. The banner text depends on whether the start has passed.
					if (buyerList.size() == 0) {
						viewHolder.tv_remindTime.setVisibility(View.VISIBLE);
						TimeUtil.apartThatTime(startDate, 1, "拍卖失败",
								viewHolder.tv_remindTime,
								viewHolder.iv_del);
						if(startTime<now){
							viewHolder.tv_selling_result.setText("泪奔！无人竞拍。。。");
						}else{
							viewHolder.tv_selling_result.setText("耐心等等，竞拍者正快马加鞭赶来！");
						}
						
						initDel(viewHolder.iv_del,pro.getProudctId(),position);
						viewHolder.tv_status.setVisibility(View.GONE);
						viewHolder.iv_del.setVisibility(View.GONE);

					} else {
							TimeUtil.apartThatTime(startDate, 1, "交易关闭",
									viewHolder.tv_remindTime,
									viewHolder.iv_del);
							viewHolder.tv_selling_result.setText("快点选定中标人吧，花儿都谢啦~");
							viewHolder.tv_status.setVisibility(View.GONE);
							viewHolder.iv_del.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			
		} else if (status == 1) {
			// Status 1 splits time into four windows: before start, from start to end inclusive,
			// up to 86,400,000 ms (24 h) after end, and later. For example, with an end of 18:00,
			// 17:00 the next day falls in the third window and 18:01 in the fourth.
			if(now<startTime){
				TimeUtil.apartThatTime(startDate, 1, "交易进行中",
						viewHolder.tv_remindTime,
						viewHolder.iv_del);
				viewHolder.tv_selling_result.setText("您已选定中标人，记得准时赴约哦~");
				initDel(viewHolder.iv_del,pro.getProudctId(),position);
				viewHolder.tv_status.setVisibility(View.GONE);
				viewHolder.iv_del.setVisibility(View.GONE);
			}else if(now>=startTime&&now<=endTime){
				viewHolder.tv_status.setText("交易进行中");
				viewHolder.tv_selling_result.setText("祝您约会愉快！");
				viewHolder.iv_del.setVisibility(View.GONE);
				viewHolder.tv_remindTime.setVisibility(View.GONE);
			}
			else if(now<endTime+1000L*60*60*24){
				viewHolder.tv_status.setText("交易完成，资金处理中");
				viewHolder.tv_selling_result.setText("您太给力了，继续发布时间吧!");
				initDel(viewHolder.iv_del,pro.getProudctId(),position);
				viewHolder.tv_remindTime.setVisibility(View.GONE);
			}else{
				viewHolder.tv_status.setText("收款成功，请查看钱包");
				viewHolder.tv_selling_result.setText("您的时间变现啦！再接再厉，承包鱼塘！");
				initDel(viewHolder.iv_del,pro.getProudctId(),position);
				viewHolder.tv_remindTime.setVisibility(View.GONE);
			}
			// In every status-1 window the banner uses the own-side icon and colour.
			viewHolder.iv_bidding_result.setImageResource(R.drawable.horn_me);
			viewHolder.tv_selling_result.setTextColor(context.getResources().getColor(R.color.tv_bidding_result));
		} else if (status == 2) {
			// Status 2 is closed. Deletion is allowed whether or not anyone bid; only the texts
			// differ.
			if (buyerList.size() == 0) {
				viewHolder.tv_status.setText("拍卖失败");
				viewHolder.tv_selling_result.setText("泪奔！无人竞拍。。。");
				initDel(viewHolder.iv_del,pro.getProudctId(),position);
				viewHolder.tv_remindTime.setVisibility(View.GONE);

			} else {
				viewHolder.tv_status.setText("交易关闭");
				viewHolder.tv_selling_result.setText("您未选定中标人，唉，交易只能关闭了。");
				initDel(viewHolder.iv_del,pro.getProudctId(),position);
				viewHolder.tv_remindTime.setVisibility(View.GONE);
			}

		}else if(status == 6){
			if(now<endTime+1000L*60*60*24){
				viewHolder.tv_status.setText("交易完成，资金处理中");
				viewHolder.tv_selling_result.setText("您太给力了，继续发布时间吧");
			}else{
				viewHolder.tv_selling_result.setText("您的时间变现啦！再接再厉，承包鱼塘！");
				viewHolder.tv_status.setText("收款成功，请查看钱包");
			}
			initDel(viewHolder.iv_del,pro.getProudctId(),position);
			viewHolder.tv_remindTime.setVisibility(View.GONE);
			viewHolder.iv_bidding_result.setImageResource(R.drawable.horn_me);
			viewHolder.tv_selling_result.setTextColor(context.getResources().getColor(R.color.tv_bidding_result));
		}
		// A fresh grid adapter is built on every bind, so the grid always shows this row's
		// bidders.
		GvBiddersAdapter gvB_adapter = new GvBiddersAdapter(context,buyerList);
		viewHolder.gv_selltime_bidder.setAdapter(gvB_adapter);
		// The layout params are changed in place. Example: if the first stored height is 400px,
		// rows with one to four bidders get 200px.
		if(buyerList.size()>0&&buyerList.size()<=4){
			viewHolder.gv_selltime_bidder.setVisibility(View.VISIBLE);
			viewHolder.isolation.setVisibility(View.GONE);
			LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) viewHolder.gv_selltime_bidder.getLayoutParams();
			if(isFirst){
				height=lp.height;
				isFirst=false;
			}
			lp.height=height/2;
		}else if(buyerList.size()>4){
			viewHolder.gv_selltime_bidder.setVisibility(View.VISIBLE);
			viewHolder.isolation.setVisibility(View.GONE);
			LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) viewHolder.gv_selltime_bidder.getLayoutParams();
			if(height==0){
				height=DensityUtil.dip2px(context, 209.0F);
			}
			lp.height=height;
			
		}else{
			// With no bidders, the grid is hidden and the isolation view takes its place.
			viewHolder.gv_selltime_bidder.setVisibility(View.GONE);
			viewHolder.isolation.setVisibility(View.VISIBLE);
		}
		alert(viewHolder.gv_selltime_bidder,buyerList,pro,position);
		return convertView;
	}
	
	/**
	 * Sends {"productid": id as a string} with the SUBMITSELF action on a new thread; the reply
	 * goes to refhandler. An exception while building the JSON is only logged.
	 */
	private void refreshServer(int productid){
		
		JSONObject sendData=new JSONObject();
		try {
			sendData.put("productid", productid+"");
			new Thread(new ThreadUtil(refhandler, sendData, ThreadUtil.SUBMITSELF)).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Position and product id are captured when the row is bound; a click keeps that row so the
	 * reply handler can remove it.
	 */
	private void initDel(ImageView iv_del,final int productid,final int position){
		// Only the clicked product's id is sent to the server; the row to remove is looked up
		// again when the reply arrives.
		iv_del
		.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					JSONObject sendData=new JSONObject();
					sendData.put("productid", productid+"");
					// A stale position makes get throw, which lands in the catch below and shows
					// the request-failed prompt.
					final Product row=sellList.get(position);
					Log.d("position", position+"");
					// The Handler is created inside onClick, which runs on the main thread, so its
					// reply is also handled there, in the same thread as the list updates.
					new Thread(new ThreadUtil(new Handler(){
						public void handleMessage(Message msg) {
							// The row may have moved since the click, when another delete came first.
							delPosition=sellList.indexOf(row);
							// Delegates to the shared handler only after delPosition is set, so
							// the shared handler removes exactly this row.
							handler.handleMessage(msg);
						}
					}, sendData, ThreadUtil.DELREQCORDSELL)).start();
				} catch (Exception e) {
					e.printStackTrace();
					Tool.ShowMessage(context, "请求删除失败");
				}
				
			}
		});
	}
	
	/**
	 * sellListPos and the tapped buyer index are passed on, so the result can be matched back to
	 * this row and bidder.
	 */
	private void alert(GridView gv,final List<MyUser> buyerList, final Product pro,final int sellListPos) {
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// With more than eight bidders, the eighth cell (position 7) opens the full buyer
				// list instead of selecting that bidder.
				if (buyerList.size() > 8&&position == 7) {
					Intent intent = new Intent(context,
							AllBuyersActivity.class);
					// The whole bidder list is sent as the single element of a one-item list,
					// under "buyerList" inside a Bundle stored as "bundle".
					ArrayList list = new ArrayList();
					list.add(buyerList);
					Bundle bundle = new Bundle();
					bundle.putParcelableArrayList("buyerList", list);
					intent.putExtra("bundle", bundle);
					context.startActivity(intent);
				} else {
					
						// Any other cell opens winner selection for the bidder at that position,
						// with request code 0. The context must be an Activity, or the cast throws
						// ClassCastException.
						Intent intent = new Intent(context,
								BidWinnerSelectionActivity.class);
						intent.putExtra("userid", buyerList.get(position)
								.getUserId());
						intent.putExtra("price", buyerList.get(position)
								.getPrice());
						intent.putExtra("productid", pro.getProudctId());
						intent.putExtra("startTime", pro.getStartTime());
						intent.putExtra("endTime", pro.getEndTime());
						intent.putExtra("sellListPos", sellListPos);
						intent.putExtra("buyerPos", position);
						intent.putExtra("buyername", buyerList.get(position)
								.getNickName());
						intent.putExtra("proStatus", pro.getStatus());
						Activity ac = (Activity) context;
						ac.startActivityForResult(intent, 0);
						ac.overridePendingTransition(R.anim.tran_in,
								R.anim.tran_out);
				}
			}
		});
	}

	/**
	 * Holds one row's child views so that recycled rows skip findViewById; it is stored as the row
	 * view's tag.
	 */
	static class ViewHolder {
		TextView tv_date,tv_status,tv_remindTime,//共有字段
		    tv_timespan,tv_price,tv_totaltime,tv_address,tv_skill,tv_describe,//selltime独有字段
			tv_autctioner,tv_maxPrice,tv_selling_result;
		ImageView iv_del,iv_bidding_result;
		GridView gv_selltime_bidder;
		LinearLayout ll_result;
		View isolation;
	}

}
