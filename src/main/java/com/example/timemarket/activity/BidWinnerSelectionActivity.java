/*
 * Shows a bidder's profile for a product and lets the seller confirm that bidder as the winner.
 * onCreate reads the ids from the launching Intent, then requestUserInfo starts a ThreadUtil
 * worker whose reply comes back on UIhandler as a JSON string under "data"; a successful reply
 * fills the profile views and the photo strip. The select button opens a confirmation dialog, and
 * affirmWinner sends the choice through AWhandler. On success, local reminders are scheduled and
 * the activity returns RESULT_OK with the list positions it was given.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fiker.lib.iphoneDialog.iphoneDialogBuilder;

import com.example.timemarket.R;
import com.example.timemarket.adapter.OtherPhotowallAdapter;
import com.example.timemarket.common.ConstellationUtil;
import com.example.timemarket.common.PropertiesUtils;
import com.example.timemarket.common.TimeUtil;
import com.example.timemarket.common.Tool;
import com.example.timemarket.constant.ActionErrorCode;
import com.example.timemarket.constant.Constant;
import com.example.timemarket.constant.MyApplication;
import com.example.timemarket.push.SheduleTask;
import com.example.timemarket.threads.ThreadUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.renvanix.ui.HorizontalListView;

/**
 * 用户详细信息
 */
public class BidWinnerSelectionActivity extends Activity implements View.OnClickListener{
	/** 标识 */
	@SuppressWarnings("unused")
	private static final String TAG = "UserInterfaceActivity";
	/** 相册列表 */
	private List<String> albumList;
	/** 相册大图列表 */
	private List<String> albumBigList;
	/** 用户编号 */
	private int userId;
	/** 商品编号 */
	private int productId;
	/** 名称 */
	private TextView tv_title;
	/** 价格 */
	private TextView tv_price;
	/** 返回按钮 */
	private ImageButton ib_back;
	/** 消息按钮 */
	private ImageButton ib_message;
	/** 选择中标者按钮 */
	private Button btn_selectbidwinner;
	/** 底部布局 */
	private RelativeLayout rl_bottom;
	/** 相册 水平延展的分布 */
	private HorizontalListView hlv_photoeswall;
	/** 头像路径 */
	String avatar;
	/** 昵称 */
	String nickname;
	/** 商品状态，0时可选择中标者 */
	private int productStatus;
	/** 用户信息请求的Handler */
	private Handler UIhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// what == 1 means a reply arrived; any other value is treated as a network failure. A
			// reply whose "error" differs from NO_ERROR shows the matching prompt text. A JSON or
			// parsing failure inside receiveUserInfoSuccuess (a missing key, or a hobby code that
			// is not a number) closes the screen.
			Bundle bundle = msg.getData();
			if(msg.what == 1){
				try {
					JSONObject jo = new JSONObject(bundle.getString("data"));
					int error = jo.getInt("error");
					if(error == ActionErrorCode.NO_ERROR){
						receiveUserInfoSuccuess(jo);
					}
					else{
						Tool.ShowMessage(BidWinnerSelectionActivity.this, com.example.timemarket.common.PropertiesUtils.getPrompt(error));
					}
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}
			else{
				Tool.ShowMessage(BidWinnerSelectionActivity.this, "网络不太好哦，请检查~");
			}
		}
	};
	/** 确认中标者请求的Handler */
	private Handler AWhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Same reply scheme as UIhandler, for the confirm request. A failure after a reply
			// finishes without setResult, so the caller receives Android's default
			// RESULT_CANCELED.
			Bundle bundle = msg.getData();
			if(msg.what == 1){
				try {
					JSONObject jo = new JSONObject(bundle.getString("data"));
					int error = jo.getInt("error");
					if(error == ActionErrorCode.NO_ERROR){
						receiveaffirmSuccuess(jo);
					}
					else{
						Tool.ShowMessage(BidWinnerSelectionActivity.this, com.example.timemarket.common.PropertiesUtils.getPrompt(error));
					}
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}
			else{
				Tool.ShowMessage(BidWinnerSelectionActivity.this, "网络不太好哦，请检查~");
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectbidwinner);
		// init must run before the request because initData sets userId, which requestUserInfo
		// sends.
		init();
		// 请求用户详细信息
		requestUserInfo();
	}
	
	/**
	 * 功能：初始化
	 */
	private void init() {
		initViews();
		initData();
	}
	
	/**
	 * 功能：初始化数据
	 */
	private void initData() {
		Intent intent = getIntent();
		// Missing extras default to 0. productId 0 means the screen was opened without a product,
		// so the else branch hides the bottom bar.
		userId = intent.getIntExtra("userid", 0);
		productId = intent.getIntExtra("productid", 0);
		if(productId != 0){
			int price = intent.getIntExtra("price", 0);
			tv_price.setText(price + "元");
			productStatus = intent.getIntExtra("proStatus", 0);
			long startTime = intent.getLongExtra("startTime", 0);
			
			//设置显示文本
			if(productStatus != 0||startTime < new Date().getTime() ){
				btn_selectbidwinner.setText("不可选");
				btn_selectbidwinner.setEnabled(false);
			}
			// The current user is viewing their own profile, so messaging is disabled.
			if(MyApplication.getInstance().getUserName().equals(userId+"")){
				ib_message.setEnabled(false);
			}
		}
		else{
			ib_message.setEnabled(false);
			rl_bottom.setVisibility(View.GONE);
		}
	}

	/**
	 * 功能：初始化控件
	 */
	private void initViews() {
		ib_back = (ImageButton)findViewById(R.id.ib_back);
		ib_message = (ImageButton)findViewById(R.id.ib_message);
		btn_selectbidwinner = (Button)findViewById(R.id.btn_selectbidwinner);
		hlv_photoeswall = (HorizontalListView)findViewById(R.id.hlv_photowall);
		tv_price = (TextView)findViewById(R.id.tv_price);
		tv_title = (TextView)findViewById(R.id.tv_title_nickname);
		rl_bottom = (RelativeLayout)findViewById(R.id.rl_bottom);
		btn_selectbidwinner.setOnClickListener(this);
		ib_back.setOnClickListener(this);
		ib_message.setOnClickListener(this);
	}

	/**
	 * 功能：请求用户详细信息
	 */
	private void requestUserInfo() {
		try{
			JSONObject sendData = new JSONObject();
			// The id is sent as a string under "buyerId"; affirmWinner uses the lowercase keys
			// "buyerid" and "productid".
			sendData.put("buyerId", ""+userId);
			new Thread(new ThreadUtil(UIhandler, sendData, ThreadUtil.REQBUYINFO)).start();
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	/**
	 * 功能：确认中标者
	 */
	private void affirmWinner() {
		try{
			JSONObject sendData = new JSONObject();
			sendData.put("buyerid", ""+userId);
			sendData.put("productid", ""+productId);
			new Thread(new ThreadUtil(AWhandler, sendData, ThreadUtil.AFFIRMWINNER)).start();
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * 功能：接收用户详细信息并显示
	 * @throws JSONException 
	 */
	protected void receiveUserInfoSuccuess(JSONObject jo) throws JSONException {
		// Every buyer.getString call below throws JSONException if its key is absent, and
		// UIhandler then finishes the activity.
		TextView tv_nickName = (TextView)findViewById(R.id.tv_nickname);
		TextView tv_age = (TextView)findViewById(R.id.tv_age);
		TextView tv_constellation = (TextView)findViewById(R.id.tv_constellation);
		TextView tv_sign = (TextView)findViewById(R.id.tv_signature);
		TextView tv_profession = (TextView)findViewById(R.id.tv_profession);
		TextView tv_company = (TextView)findViewById(R.id.tv_company);
		TextView tv_school = (TextView)findViewById(R.id.tv_school);
		TextView tv_city = (TextView)findViewById(R.id.tv_city);
		TextView tv_hobby = (TextView)findViewById(R.id.tv_hobby);
		JSONObject buyer = jo.getJSONObject("buyer");
		nickname = buyer.getString("nickname");
		tv_nickName.setText(nickname);
		tv_title.setText(nickname+"的个人主页");
		long birthday = buyer.getLong("birthday");
		Date date = new Date(birthday);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String birth = sdf.format(date);
		// The birthday is formatted in the device's default time zone and split into a 1-based
		// month and a day, the form ConstellationUtil is given.
		String[] birtharray = birth.split("-");
		Calendar calendar = Calendar.getInstance();
		int nowyear = calendar.get(Calendar.YEAR);
		int year = Integer.parseInt(birtharray[0]);
		int month = Integer.parseInt(birtharray[1]);
		int day = Integer.parseInt(birtharray[2]);
		
		// Age in full years: one less while this year's birthday is still to come.
		int age = nowyear - year;
		if (TimeUtil.beforeBirthday(date)) age--;
		String ageStr =String.valueOf(age);
		tv_age.setText(ageStr + "");
		String constellation = ConstellationUtil.getConstellation(month, day);
		tv_constellation.setText(constellation);
		tv_sign.setText(buyer.getString("signature"));
		tv_profession.setText(buyer.getString("job"));
		tv_company.setText(buyer.getString("company"));
		tv_school.setText(buyer.getString("school"));
		tv_city.setText(buyer.getString("homeCity"));
		String hobby = buyer.getString("hobby");
		// Hobbies are comma-separated integer codes, split into row code/100 and column code%100
		// of Constant.skill; for example "203,1" gives skill[2][3] and skill[0][1]. The trailing
		// comma is removed after the loop.
		if(hobby.length()>0){
			String[] array = hobby.split(",");
			StringBuilder sb = new StringBuilder();
			int integer;
			for (int i = 0; i < array.length; i++) {
				integer = Integer.parseInt(array[i]);
				int x = integer / 100;
				int y = integer % 100;  
				sb.append(Constant.skill[x][y]).append(",");
			}
			sb.deleteCharAt(sb.length()-1);
			tv_hobby.setText(sb.toString());
		}else{
			tv_hobby.setText("");
		}
		String sex = buyer.getString("sex");
		// The label is only rewritten while the button is still enabled, so the "不可选" set in
		// initData is kept.
		if(btn_selectbidwinner.isEnabled()){
			if("female".equals(sex)){
				btn_selectbidwinner.setText("选她为中标者");
			}else {
				btn_selectbidwinner.setText("选他为中标者");
			}
		}
		// The lists are created once and only appended to, so a second reply would add its photos
		// after the first.
		if(albumList == null){
			albumList = new ArrayList<String>();
		}
		if(albumBigList == null){
			albumBigList = new ArrayList<String>();
		}
		JSONArray photoes = buyer.getJSONArray("photoes");
		for (int i = 0; i < photoes.length(); i++) {
			JSONObject photo = (JSONObject) photoes.get(i);
			// A photo with state 2 is the avatar; if several have it, the last one wins. albumList
			// (medium size, for the strip) and albumBigList (full size, for the viewer) grow in
			// step, so their indexes match.
			int isAvatar = (photo.getInt("state")==2)?1:0;
			String url = photo.getString("imageUrl");
			String mediumUrl = photo.getString("urlMedium");
			url = url.replace("\\", "/");
			mediumUrl = mediumUrl.replace("\\", "/");
			albumList.add(mediumUrl);
			albumBigList.add(url);
			if(isAvatar != 0){
				avatar = url;
			};
		}
		downloadAlbums();
	}
	protected void receiveaffirmSuccuess(JSONObject jo) throws Exception {
		settingNatviePush();
		Intent intent = new Intent();
		// The caller's list positions are echoed back unchanged, with -1 when they were not
		// supplied.
		intent.putExtra("sellListPos", getIntent().getIntExtra("sellListPos", -1));
		intent.putExtra("buyerPos", getIntent().getIntExtra("buyerPos", -1));
		setResult(RESULT_OK, intent);
		finish();
	}

	private void settingNatviePush() { //添加本地推送
		// The Handler is created on the thread that calls this method, which here is AWhandler's
		// thread, so the scheduling runs on it after the current message.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				try{
				Intent intent=new Intent();		
				intent.setAction("com.timemart.nativePush");		
				// Earlier reminders registered for this product under the same action are
				// cancelled first, so they are not scheduled twice.
				SheduleTask.cancelShedule(BidWinnerSelectionActivity.this, intent, productId);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分");
				long startTime = getIntent().getLongExtra("startTime", 0);
				long endTime = getIntent().getLongExtra("endTime", 0);
				String nickName = getIntent().getStringExtra("buyername");
				Date startDate = new Date(startTime);
				Date endDate = new Date(endTime);
				String startStr = sdf.format(startDate);
				String endStr =sdf.format(endDate);
				JSONObject notifyData = new JSONObject();
				notifyData.put("message", "您好，您发布的"+startStr+"至"+endStr+"即将到来,请准时赴约,"+nickName+"等着您呢");//准时赴约
				long currentTime = new Date().getTime();
				// Normally the first reminder is two hours before start, followed by one every 30
				// minutes up to and including the start: 120, 90, 60, 30 and 0 minutes before,
				// five in all.
				long time = startTime-(2*60*60*1000+currentTime);
				long subtime = time+currentTime;
				if(time < 0){//剩余时间不足两小时
					// With less than two hours left, the first reminder moves to the latest
					// half-hour step before start that is not in the past. For example, with the
					// start 75 minutes away, 75/30 = 2, so reminders fall 60 minutes before start,
					// 30 minutes before start, and at start.
					subtime = startTime-((startTime - currentTime)/(30*60*1000))*30*60*1000;
				}
				while(subtime <= startTime){
					SheduleTask.appointment(BidWinnerSelectionActivity.this, notifyData, subtime, 11);
					//每隔半小时一次提醒
					subtime = subtime + 30*60*1000;
				}
				// The same notifyData object is reused, and each put replaces "message" before the
				// next scheduling call. This safety notice is set for 30 minutes after the start.
				notifyData.put("message", "您好，请注意赴约期间的人身、财物安全，有任何危险请即拨打110");//防诈骗
				subtime = startTime +30*60*1000;
				SheduleTask.safe(BidWinnerSelectionActivity.this, notifyData, subtime, 12);
				notifyData.put("message", "您好，您与"+nickName+"的会面已经结束，请提醒其完成支付确认流程。");
				// The closing reminder fires at endTime and asks the seller to have the buyer
				// confirm payment.
				subtime = endTime;
				SheduleTask.affirm(BidWinnerSelectionActivity.this, notifyData, subtime, 13);
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		});			
	}

	/**
	 * 功能：下载相册
	 */
	private void downloadAlbums() {
		// The adapter shows the medium-size URLs and is given the strip's current height.
		OtherPhotowallAdapter adapter = new OtherPhotowallAdapter(this, albumList, hlv_photoeswall.getHeight());
		hlv_photoeswall.setAdapter(adapter);
		hlv_photoeswall.setSelection(1);
		hlv_photoeswall.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(BidWinnerSelectionActivity.this, PhotoesScanActivity.class);
				// The clicked position indexes the full-size list directly, because both lists
				// were filled in the same order.
				intent.putExtra("imgList", (Serializable) albumBigList);
				intent.putExtra("startItem", position);
				startActivity(intent);
				overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
				
			}
		});
	}
	
	/**
	 * 功能：控件的点击事件
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ib_back:
			finish();
			break;
		case R.id.ib_message:
			chat();
			break;
		case R.id.btn_selectbidwinner:
			selectbidwinner();
			break;
		}
	}

	/**
	 * 功能：执行聊天动作
	 */
	private void chat() {
		Intent intent = new Intent(this, ChatActivity.class);
		// avatar and nickname are set only by a successful profile reply. Finishing after the
		// start removes this screen from the back stack.
		intent.putExtra("userId", ""+userId);
		intent.putExtra("nickname", nickname);
		intent.putExtra("avatar", avatar);
		startActivity(intent);
		finish();

		overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
	}
	
	/**
	 * 功能：弹出选择中标者对话框
	 */
	private void selectbidwinner() {
		// Only the positive button sends the confirmation; cancelling just dismisses the dialog
		// and leaves the screen as it was.
		new iphoneDialogBuilder(this).setTitle("选他为中标者").setMessage("提示：确定后不可修改，请谨慎选择中标者")
		.setPositiveButton("确定选择", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				affirmWinner();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

}
