/*
 * Binds a list of Product bids to list rows, showing each bid's date, time span, price, skills and
 * a status panel picked from the product's status, the user's own status and the current time.
 * getView reuses row views through ViewHolder tags, resets their state, then runs one status
 * branch, which may attach a delete action through initDel. Refresh and delete requests run on
 * background threads built from ThreadUtil and reply through Handlers. A successful delete reply
 * removes the row from the shared list and calls notifyDataSetChanged, with delPosition carrying
 * the row index into the shared handler. Tapping a row's top area opens UserInterfaceActivity.
 */
package com.example.timemarket.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.timemarket.R;
import com.example.timemarket.activity.UserInterfaceActivity;
import com.example.timemarket.bean.MyUser;
import com.example.timemarket.bean.Product;
import com.example.timemarket.common.ImageManager2;
import com.example.timemarket.common.PropertiesUtils;
import com.example.timemarket.common.TimeUtil;
import com.example.timemarket.common.Tool;
import com.example.timemarket.constant.ActionErrorCode;
import com.example.timemarket.constant.Constant;
import com.example.timemarket.threads.ThreadUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MytimeBiddingAdapter extends BaseAdapter {
	/**
	 * The caller's list itself, since assignment makes no copy, so rows removed after a delete
	 * also disappear from the caller's list.
	 */
	private List<Product> auctionList;
	private Context context;

	/**
	 * The row whose delete reply is being handled; -1 means none. Each request sets it to its own
	 * row just before its reply is handled.
	 */
	private int delPosition = -1;

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that built
	 * the adapter. A what of 1 means a JSON reply sits under the bundle key "data"; any other what
	 * only shows the network toast. Code 620 gets its own fixed text, and other errors show
	 * PropertiesUtils.getPrompt(error).
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				try {
					JSONObject result = new JSONObject(bundle.getString("data"));
					int error = result.getInt("error");
					switch (error) {
					case ActionErrorCode.NO_ERROR:
						if (delPosition != -1) {
							auctionList.remove(delPosition);
							
							MytimeBiddingAdapter.this.notifyDataSetChanged();
							// Reset so that a later reply arriving without a freshly set index
							// removes nothing.
							delPosition = -1;
						}
						break;
					case 620: {
						Tool.ShowMessage(context, "数据更新中，请第二天进行删除");
					}
						break;
					default: {
						Tool.ShowMessage(context, PropertiesUtils.getPrompt(error));
					}
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Tool.ShowMessage(context, "网络不太好哦，请检查~");
			}
		}
	};

	/**
	 * Handles refreshServer replies: success is silent, the list is never changed, and only errors
	 * or a non-1 what show a toast.
	 */
	private Handler refhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				try {
					JSONObject result = new JSONObject(bundle.getString("data"));
					int error = result.getInt("error");
					switch (error) {
					case ActionErrorCode.NO_ERROR:
						break;
					default: {
						Tool.ShowMessage(context, PropertiesUtils.getPrompt(error));
					}
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Tool.ShowMessage(context, "网络不太好哦，请检查~");
			}
		}
	};

	public MytimeBiddingAdapter(Context context, List<Product> list) {
		super();
		this.context = context;
		auctionList = list;
	}

	@Override
	public int getCount() {
		return auctionList.size();
	}

	@Override
	public Object getItem(int position) {
		return auctionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so after a delete every later row's id drops by one.
		return position;
	}

	/**
	 * Filled once per inflated row and stored as the view's tag, so recycled rows skip the
	 * findViewById lookups.
	 */
	class ViewHolder {
		RelativeLayout rl_top;
		ImageView iv_owner_headpic;// 发出竞拍者头像
		TextView tv_nickName;// 发出竞拍者昵称
		TextView tv_date;// 竞拍的日期
		TextView tv_remindTime;// 竞拍的结束时间
		TextView tv_status;// 竞拍的结束状态
		ImageView iv_del;// 删除
		TextView tv_timespan;
		TextView tv_price;
		TextView tv_totaltime;
		TextView tv_address;
		TextView tv_skill;
		TextView tv_describe;
		TextView tv_autctioner;// 参加竞拍的人
		TextView tv_maxPrice;

		LinearLayout ll_result;// 竞拍结果
		ImageView iv_bidding_result;// 竞拍结果喇叭
		TextView tv_bidding_result;// 竞拍结果喇叭
	}

	@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// Null means no recycled row is on offer; parent supplies layout params, and false keeps
		// the new view unattached.
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.lv_biddingtimes_item, parent, false);

			holder.rl_top = (RelativeLayout) view.findViewById(R.id.rl_top);
			holder.iv_owner_headpic = (ImageView) view.findViewById(R.id.iv_owner_headpic);
			holder.tv_nickName = (TextView) view.findViewById(R.id.tv_nickName);
			holder.tv_date = (TextView) view.findViewById(R.id.tv_date);
			holder.tv_remindTime = (TextView) view.findViewById(R.id.tv_remindTime);
			holder.tv_status = (TextView) view.findViewById(R.id.tv_status);
			holder.iv_del = (ImageView) view.findViewById(R.id.iv_delete);
			holder.tv_timespan = (TextView) view.findViewById(R.id.tv_timespan);
			holder.tv_price = (TextView) view.findViewById(R.id.tv_price);
			holder.tv_totaltime = (TextView) view.findViewById(R.id.tv_totaltime);
			holder.tv_address = (TextView) view.findViewById(R.id.tv_address);
			holder.tv_skill = (TextView) view.findViewById(R.id.tv_skill);
			holder.tv_describe = (TextView) view.findViewById(R.id.tv_describe);
			holder.tv_autctioner = (TextView) view.findViewById(R.id.tv_autctioner);
			holder.tv_maxPrice = (TextView) view.findViewById(R.id.tv_maxPrice);

			holder.ll_result = (LinearLayout) view.findViewById(R.id.ll_result);
			holder.iv_bidding_result = (ImageView) view.findViewById(R.id.iv_bidding_result);
			holder.tv_bidding_result = (TextView) view.findViewById(R.id.tv_bidding_result);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Product pro = auctionList.get(position);
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
		long startTime = pro.getStartTime();
		long endTime = pro.getEndTime();
		java.util.Date startDate = new java.util.Date(startTime);
		java.util.Date endDate = new java.util.Date(pro.getEndTime());
		String date = sdf.format(startDate);
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one indexes Constant.week from 0
		// to 6; a Wednesday start gives 4 - 1 = 3.
		String day_of_week = Constant.week[calendar.get(Calendar.DAY_OF_WEEK) - 1];
		holder.tv_date.setText(date + " " + day_of_week);

		// 根据竞拍任务的信息展现出所需要的控件

		sdf = new SimpleDateFormat("HH:mm");
		startTime = pro.getStartTime();
		Date d1 = new Date(startTime);
		Date d2 = new Date(endTime);
		// Both ends go to Tool.interval as HH:mm strings in the device's default time zone, and
		// the result fills the hours text set at 209.
		String totaltime = Tool.interval(sdf.format(d1), sdf.format(d2));
		// 设置列表展现出时间,起拍价,总费用,总时间，任务产地，专项技能，描述
		MyUser user = pro.getUser();
		holder.tv_nickName.setText(user.getNickName());
		holder.tv_price.setText(pro.getPrice() + "");
		holder.tv_totaltime.setText("元/" + totaltime + "小时");
		holder.tv_timespan.setText(sdf.format(d1) + "-" + sdf.format(d2));
		holder.tv_address.setText(pro.getArea());
		{
			// Each comma-separated code splits into a row and a column of Constant.skill:
			// "203,105" gives 203/100 = 2 and 203%100 = 3, so skill[2][3], then skill[1][5].
			String skill_tmp = pro.getSkill();
			String[] array = skill_tmp.split(",");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < array.length; i++) {
				int commonity_id = Integer.parseInt(array[i]);
				int base = commonity_id / 100;
				int off = commonity_id % 100;
				sb.append(Constant.skill[base][off]).append(",");
			}
			// Drops the trailing comma. An empty or non-numeric entry makes parseInt throw
			// NumberFormatException first, which is not caught in getView.
			sb.deleteCharAt(sb.length() - 1);
			holder.tv_skill.setText(sb.toString());
			holder.tv_describe.setText(pro.getDesc());
		}
		holder.tv_autctioner.setText(pro.getBuyer_count() + "人竞拍");
		holder.tv_maxPrice.setText("(我的竞价" + pro.getMyprice() + "元)");

		// 设置列表中侧边的竞拍状态 (竞拍成功啦啦啦、竞拍失败)
		holder.iv_owner_headpic.setBackgroundResource(0);
		// The background is cleared so a recycled row shows nothing left over behind the new
		// avatar.
		ImageManager2.from(context).displayImage(holder.iv_owner_headpic, user.getAvatar(), R.drawable.headpic_default);

		// Recycled rows keep the visibility, colour and delete action set by their last binding.
		// Everything is reset to visible, no delete action and the default horn and colour here,
		// and each status branch then hides what it doesn't use.
		holder.tv_remindTime.setVisibility(View.VISIBLE);
		holder.tv_status.setVisibility(View.VISIBLE);
		holder.iv_del.setVisibility(View.VISIBLE);
		holder.iv_del.setOnClickListener(null);
		holder.ll_result.setVisibility(View.VISIBLE);
		holder.iv_bidding_result.setVisibility(View.VISIBLE);
		holder.tv_bidding_result.setVisibility(View.VISIBLE);

		holder.iv_bidding_result.setImageResource(R.drawable.horn_other);
		holder.tv_bidding_result.setTextColor(context.getResources().getColor(R.color.filter_tv_selected));
		// A labeled block so the running-bid case can leave early. Statuses other than 0, 1, 2 and
		// 6, and status 1 with no chosen user, keep the reset state: everything visible and no
		// delete action.
		status_switch: {
			long now = new Date().getTime();
			int status = pro.getStatus();
			if (status == 0) {// 竞拍未结束
					// 获取当前时间和半个小时之后的时间
				if (startTime < now) {// 竞拍时间超过了，先刷新服务器，检验是否超时
					// Sent on every binding of this row while its start has passed, so scrolling
					// can send repeated requests; replies only reach refhandler.
					refreshServer(pro.getProudctId());
				}
				// The bid counts as still open only if it starts more than 30 minutes from now.
				// With now at 10:00, a 10:45 start beats 10:30 and shows the countdown, while a
				// 10:20 start falls to the closed panel.
				long halfhouradvance = 30 * 60 * 1000;
				now = now + halfhouradvance;
				try {
					if (startTime > now) {
						// 竞拍进行中，显示距结束时间还有多久
						TimeUtil.apartThatTime(endDate, 1, "交易关闭", holder.tv_remindTime, holder.iv_del);
						holder.tv_bidding_result.setText("卖家选择中，耐心等待哦~");
						
						
						holder.tv_status.setVisibility(View.GONE);
						holder.iv_del.setVisibility(View.GONE);
						
						break status_switch;
					} else {
						// 已经存在的竞拍只让删除，不让重新竞拍
						// 竞拍流产
						holder.tv_bidding_result.setText("卖家酣睡中，未选择中标人。");
						holder.tv_status.setText("交易关闭");
						// The delete button stays visible here and now sends this bid's id.
						initDel(holder.iv_del, pro.getbiddingid(), position);
						holder.tv_remindTime.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (status == 1) {
				// The chosen user's time falls into three ranges: before start, from start to end
				// inclusive, and after end. With a 14:00–16:00 slot, 13:00 shows the countdown,
				// 15:00 shows the in-progress text, and 17:00 shows the success text with a delete
				// action.
				if (pro.getChoosen() != null) {
					if (pro.getMystatus() == 1) {// 我的状态为选中
						if (now < startTime) {// 没到开始时间
							TimeUtil.apartThatTime(startDate, 1, "交易进行中", holder.tv_remindTime, holder.iv_del);
							holder.tv_bidding_result.setText("哇咔咔！您中标啦！");
							initDel(holder.iv_del, pro.getProudctId(), position);
							holder.tv_status.setVisibility(View.GONE);
							holder.iv_del.setVisibility(View.GONE);

						} else if (now <= endTime && now >= startTime) {
							// 正在交易中
							holder.tv_status.setText("交易进行中");
							holder.tv_bidding_result.setText("这一刻的时光属于您，祝您约会愉快！");
							holder.iv_del.setVisibility(View.GONE);
							holder.tv_remindTime.setVisibility(View.GONE);
						} else {
							holder.tv_bidding_result.setText("您太给力了，继续竞拍哦~");
							holder.tv_status.setText("交易成功，资金已支付");
							initDel(holder.iv_del, pro.getbiddingid(), position);
							holder.tv_remindTime.setVisibility(View.GONE);
						}
						// Applies to all three time ranges of a chosen bid and replaces the
						// default horn and colour set before the block.
						holder.iv_bidding_result.setImageResource(R.drawable.horn_me);
						holder.tv_bidding_result.setTextColor(context.getResources().getColor(R.color.tv_bidding_result));
					} else {// 我未被选中
						holder.tv_status.setText("竞拍失败");
						holder.tv_bidding_result.setText("对手太过凶悍，您已落败。");
						initDel(holder.iv_del, pro.getbiddingid(), position);
						holder.tv_remindTime.setVisibility(View.GONE);
					}
				}

			} else if (status == 2) {
				holder.tv_bidding_result.setText("卖家酣睡中，未选择中标人。");
				holder.tv_status.setText("交易关闭");
				holder.tv_remindTime.setVisibility(View.GONE);
				initDel(holder.iv_del, pro.getbiddingid(), position);
			} else if (status == 6) {
				MyUser dochoosen = pro.getChoosen();
				// Only mystatus 5 gets the success panel. Anything else shows the chosen user's
				// nickname and price, e.g. a price of 50 ends the text in "/竞价50元".
				if (pro.getMystatus() == 5) {
					holder.tv_status.setText("交易成功，资金已支付");

					holder.iv_bidding_result.setImageResource(R.drawable.horn_me);
					holder.iv_bidding_result.setImageResource(R.drawable.horn_me);
					holder.tv_bidding_result.setText("您太给力了，继续竞拍哦！");
					holder.iv_bidding_result.setImageResource(R.drawable.horn_me);
					holder.tv_bidding_result.setTextColor(context.getResources().getColor(R.color.tv_bidding_result));
					initDel(holder.iv_del, pro.getbiddingid(), position);
					holder.tv_remindTime.setVisibility(View.GONE);
				} else {
					holder.tv_status.setText("卖家已选其他人");
					// 显示中标者昵称、中标价格
					holder.iv_bidding_result.setImageResource(R.drawable.horn_other);
					String result = "中标者：" + dochoosen.getNickName() + "/竞价" + dochoosen.getPrice() + "元";
					holder.tv_bidding_result.setText(result);
					initDel(holder.iv_del, pro.getbiddingid(), position);
					holder.tv_remindTime.setVisibility(View.GONE);
				}
			}
		}
		// Copied into finals for the anonymous listener. Each binding sets a new listener, so a
		// recycled row opens the user of the product it now shows.
		final int userid = user.getUserId();
		final int productid = pro.getProudctId();
		holder.rl_top.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UserInterfaceActivity.class);
				intent.putExtra("userid", userid);
				intent.putExtra("productid", productid);
				context.startActivity(intent);
				((Activity) context).overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			};
		});
		return view;
	}

	/**
	 * Sends the product id as a string under the key "biddingid" and starts a new thread for each
	 * call.
	 */
	private void refreshServer(int productid) {
		try {
			JSONObject sendData = new JSONObject();
			sendData.put("biddingid", productid + "");
			Thread u = new Thread(new ThreadUtil(refhandler, sendData, ThreadUtil.SUBMITOTHER));
			u.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 点击删除按钮时请求服务器删除该竞拍记录
	private void initDel(ImageView iv_del, int biddingid, int position) {
		// Replaces any earlier listener on the button, keeping the bid id and position from this
		// binding.
		iv_del.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					JSONObject sendData = new JSONObject();
					sendData.put("biddingid", biddingid + "");
					// The row is looked up again when its reply comes, as another delete may have
					// moved it.
					final Product row = auctionList.get(position);
					// Each request gets its own Handler, which calls handler.handleMessage
					// directly on the same thread. If the row has already left the list, indexOf
					// gives -1 and a success reply removes nothing.
					Thread u = new Thread(new ThreadUtil(new Handler() {
						@Override
						public void handleMessage(Message msg) {
							delPosition = auctionList.indexOf(row);
							handler.handleMessage(msg);
						}
					}, sendData, ThreadUtil.DELREQCORDBUY));
					u.start();
				} catch (Exception e) {
					e.printStackTrace();
					Tool.ShowMessage(context, "请求删除失败");
				}

			}
		});
	}
}
