/*
 * Shows another user's profile and the time slots they offer for auction, all built from one
 * server reply. onCreate binds the views, reads the target user id from the intent and starts a
 * background request. The reply arrives in the handler, which swaps the progress bar for the
 * scroll view and, on a zero error code, fills the profile, the photo wall and one tab per
 * product. TabFactory builds each tab's content from proList, and updateTab relabels every tab
 * indicator with its slot's start date and weekday. The message button opens chat only after a bid
 * on this user or a recorded share, and the bidding and sharing screens report back through
 * onActivityResult.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.fiker.lib.iphoneDialog.iphoneDialogBuilder;

import com.example.timemarket.R;
import com.example.timemarket.adapter.OtherPhotowallAdapter;
import com.example.timemarket.bean.Product;
import com.example.timemarket.common.ConstellationUtil;
import com.example.timemarket.common.DensityUtil;
import com.example.timemarket.common.PropertiesUtils;
import com.example.timemarket.common.TimeUtil;
import com.example.timemarket.common.Tool;
import com.example.timemarket.constant.ActionErrorCode;
import com.example.timemarket.constant.AddressData;
import com.example.timemarket.constant.Constant;
import com.example.timemarket.constant.MyApplication;
import com.example.timemarket.threads.ThreadUtil;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.renvanix.ui.HorizontalListView;

public class UserInterfaceActivity extends Activity implements View.OnClickListener{
	private static final String TAG = "UserInterfaceActivity";
	private ImageButton ib_back,ib_message;
	private HorizontalListView hlv_photoeswall;
	private ScrollView sv;
	private ProgressBar pb;
	/**
	 * Becomes true once any loaded product reports a bid by the viewer, or after a bid screen
	 * returns RESULT_OK; chat() reads it to decide whether messaging is allowed.
	 */
	private boolean isBidded;
	DecimalFormat fnum = new DecimalFormat("##0.00");
	private String sex=null;
	/**
	 * albumList holds the medium-size photo URLs shown in the wall, and albumBigList holds the
	 * full-size URLs at the same indexes, so a tapped position maps to the same photo in the
	 * viewer.
	 */
	private List<String> albumList,albumBigList;
	private int userId;
	private TabHost th_auctions;
	private List<Product> proList;
	private TextView tv_title_nickname;
	/**
	 * Request code for the share screen; onActivityResult treats every other OK result as a
	 * finished bid.
	 */
	public static final int ShareSofware = 8;
	/**
	 * Set only when a bid button is tapped, so onActivityResult can disable the exact button whose
	 * bid just went through.
	 */
	private Button btn_bidding;
	String nickname,avatar;
	/**
	 * Receives the messages that ThreadUtil posts to the main thread: what==1 carries the server
	 * JSON under "data", and any other value is reported as a network problem.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The first message, success or failure, hides the spinner that requestData showed.
			if(pb.isShown())
			{
				sv.setVisibility(View.VISIBLE);
				pb.setVisibility(View.GONE);
			}
			Bundle bundle=msg.getData();
			if(msg.what==1)
			{//服务器返回信息
				try {
					JSONObject jo=new JSONObject(bundle.getString("data"));
					//错误码
					int error=jo.getInt("error");
					if(error==ActionErrorCode.NO_ERROR)
					{//接收成功
						receiveDataSuccuess(jo);
					}else{
						Tool.ShowMessage(UserInterfaceActivity.this, PropertiesUtils.getPrompt(error));
					}
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}else{
				Tool.ShowMessage(UserInterfaceActivity.this, "网络不太好哦，请检查~");
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinterface);
		// init must run first: initViews binds sv and pb, which requestData toggles, and initData
		// sets userId, which is sent as sellerId.
		init();
		requestData();
	}
	private void init() {
		initViews();
		initData();
	}
	private void initData() {
		// userId falls back to 0 when the intent carries no "userid" extra.
		userId=getIntent().getIntExtra("userid", 0);
		// The logged-in user name is compared as text with the id, so on your own profile the
		// message button is disabled.
		if(MyApplication.getInstance().getUserName().equals(userId+""))
		{
			ib_message.setEnabled(false);
		}
	}
	private void requestData() {
		try {
			JSONObject sendData=new JSONObject();
			sendData.put("sellerId", userId);
			new Thread(new ThreadUtil(handler, sendData, ThreadUtil.REQUSERPRODUCTS)).start();
			// The scroll view stays hidden behind the spinner until the handler gets its first
			// message.
			sv.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	private void initViews() {
		ib_back=(ImageButton) findViewById(R.id.ib_back);
		ib_message=(ImageButton) findViewById(R.id.ib_message);
		hlv_photoeswall=(HorizontalListView) findViewById(R.id.hlv_photowall);
		th_auctions=(TabHost) findViewById(R.id.th_auctions);
		tv_title_nickname=(TextView) findViewById(R.id.tv_title_nickname);
		ib_back.setOnClickListener(this);
		ib_message.setOnClickListener(this);
		sv=(ScrollView) findViewById(R.id.sv);
		pb=(ProgressBar) findViewById(R.id.pb);
	}
	/**
	 * User info is filled first because TabFactory reads sex, which receiveUserInfoSuccuess sets,
	 * when it builds each tab.
	 */
	protected void receiveDataSuccuess(JSONObject jo) throws Exception {
		//接收userInfo成功
		receiveUserInfoSuccuess(jo);
		//产品信息填充
		receiveProsSuccuess(jo);
	}
	protected void receiveProsSuccuess(JSONObject jo) throws JSONException, ParseException {
		JSONObject user=jo.getJSONObject("user");
		int count=user.getInt("count");
		// A count of 0 skips the product list entirely, so no tabs are added.
		if(count!=0)
		{
			if(proList==null)
			{
				proList=new ArrayList<Product>();
			}
			JSONArray details=user.getJSONArray("products");
			for(int i=0;i<details.length();i++)
			{
				JSONObject detail=details.getJSONObject(i);
				Product pro=new Product();
				Boolean isBidded=detail.getBoolean("isBidded");
				// One bid product is enough to set the screen-wide flag, and nothing here clears
				// it.
				if(isBidded)
				{
					this.isBidded=true;
				}
				pro.setIsBidded(isBidded);
				pro.setProudctId(detail.getInt("id"));
				pro.setDesc(detail.getString("comment"));
				pro.setPrice(detail.getInt("price"));
				String skill=detail.getString("skill");
				// skill is a comma list of codes. Each code gives a row (code/100) and a column
				// (code%100) in Constant.skill; for example "203,1005" looks up skill[2][3] and
				// skill[10][5].
				String[] array=skill.split(",");
				StringBuilder sb=new StringBuilder();
				for(int i1=0;i1<array.length;i1++)
				{
					int integer=Integer.parseInt(array[i1]);
					int x=integer/100;
					int y=integer%100;
					sb.append(Constant.skill[x][y]).append(",");
				}
				// Drops the trailing comma the loop leaves after the last name.
				sb.deleteCharAt(sb.length()-1);
				pro.setSkill(sb.toString());
				pro.setStartTime(detail.getLong("startTime"));
				pro.setEndTime(detail.getLong("endTime"));
				int province=detail.getInt("province");
				int city=detail.getInt("city");
				int area=detail.getInt("area");
				String address;
				// province, city and area are indexes into the nested AddressData tables, each
				// level indexed by the ones above it. The street text "parea" is then appended.
				address=new StringBuilder(String.valueOf(AddressData.PROVINCES[province]))
						.append(AddressData.CITIES[province][city])
						.append(AddressData.COUNTIES[province][city][area]).toString();
				String address_street=new StringBuilder(String.valueOf(address))
				.append(detail.getString("parea")).toString();
				pro.setArea(address_street);
				pro.setStatus(detail.getInt("status"));
				pro.setBuyer_count(detail.getInt("hot"));
				pro.setHighest_price(detail.getInt("topprice"));
				proList.add(pro);
			}
			settingProducts();
		}
	}
	/**
	 * Besides filling the labels, this sets the sex, nickname and avatar fields that the tabs and
	 * enterChat use later.
	 */
	protected void receiveUserInfoSuccuess(JSONObject jo) throws JSONException {
		TextView tv_nickName=(TextView) findViewById(R.id.tv_nickname);
		TextView tv_age=(TextView) findViewById(R.id.tv_age);
		TextView tv_constellation=(TextView) findViewById(R.id.tv_constellation);
		TextView tv_sign=(TextView) findViewById(R.id.tv_signature);
		TextView tv_profession=(TextView) findViewById(R.id.tv_profession);
		TextView tv_company=(TextView) findViewById(R.id.tv_company);
		TextView tv_school=(TextView) findViewById(R.id.tv_school);
		TextView tv_city=(TextView) findViewById(R.id.tv_city);
		TextView tv_hobby=(TextView) findViewById(R.id.tv_hobby);
		
		JSONObject user=jo.getJSONObject("user");
		sex=user.getString("sex");
		nickname=user.getString("nickname");
		tv_title_nickname.setText(nickname);
		tv_nickName.setText(nickname);//昵称
		long l=user.getLong("birthday");
		Date date=new Date(l);
		// The birthday arrives as epoch milliseconds. It is formatted in the default time zone and
		// split back into year, month and day.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		String birth=sdf.format(date);
		String[] birtharray=birth.split("-");
		Calendar calendar=Calendar.getInstance();
		int nowyear=calendar.get(Calendar.YEAR);
		
		int year=Integer.parseInt(birtharray[0]);
		int month=Integer.parseInt(birtharray[1]);
		int day=Integer.parseInt(birtharray[2]);
		// Age in full years: one less while this year's birthday is still to come.
		int age=nowyear-year;
		if(TimeUtil.beforeBirthday(date)) age--;
		String s=String.valueOf(age);
		tv_age.setText(new StringBuilder(s).toString());//年龄
		// month is 1-based here because it comes from the "MM" field.
		String constellation=ConstellationUtil.getConstellation(month, day);
		tv_constellation.setText(constellation);//星座
		tv_sign.setText(user.getString("signature"));//个性签名
		tv_profession.setText(user.getString("job"));//职业
		tv_company.setText(user.getString("company"));//工作单位
		tv_school.setText(user.getString("school"));//学校信息
		tv_city.setText(user.getString("homeCity"));//居住地
		String hobby=user.getString("hobby");
		// An empty hobby string is handled separately because splitting it would give one empty
		// element, which parseInt rejects.
		if(hobby.length()>0)
		{
			String[] array=hobby.split(",");
			StringBuilder sb=new StringBuilder();
			for(int i=0;i<array.length;i++)
			{
				int integer=Integer.parseInt(array[i]);
				int x=integer/100;
				int y=integer%100;
				sb.append(Constant.skill[x][y]).append(",");
			}
			sb.deleteCharAt(sb.length()-1);
			tv_hobby.setText(sb.toString());
		}else{
			tv_hobby.setText("");
		}
		//填充照片墙视图
		if(albumList==null)
		{
			albumList=new ArrayList<String>();
		}
		if(albumBigList==null)
		{
			albumBigList=new ArrayList<String>();
		}
		// Each photo adds one entry to both lists. State 2 marks the avatar, and if several photos
		// have it, the last one wins.
		JSONArray photoes=user.getJSONArray("photoes");
		for(int i=0;i<photoes.length();i++)
		{
			JSONObject photo=(JSONObject) photoes.get(i);
			int state=photo.getInt("state");
			boolean isAvatar=state==2?true:false;
			String url=photo.getString("imageUrl");
			String mediumUrl=photo.getString("urlMedium");
			// Backslashes in the server paths are turned into forward slashes so they can be used
			// as URLs.
			url=url.replace("\\", "/");
			mediumUrl=mediumUrl.replace("\\", "/");
			albumList.add(mediumUrl);
			albumBigList.add(url);
			if(isAvatar)
			{
				avatar=url;
			}
		}
		downloadAlbums();
	}
	/**
	 * 下载照片墙照片
	 */
	private void downloadAlbums() {
		// The adapter gets the medium URLs and the wall's current height.
		OtherPhotowallAdapter adapter=new OtherPhotowallAdapter(this,albumList,hlv_photoeswall.getHeight());
		hlv_photoeswall.setAdapter(adapter);
		hlv_photoeswall.setSelection(1);
		hlv_photoeswall.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent=new Intent(UserInterfaceActivity.this,PhotoesScanActivity.class);
				intent.putExtra("startItem", position);
				// The full-size list goes to the viewer, and startItem is the index it shares with
				// the medium list.
				intent.putExtra("imgList", (Serializable)albumBigList);
				startActivity(intent);
				overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			this.finish();
			break;
		case R.id.ib_message:
			chat();
			break;
		default:
			break;
		}
	}
	/**
	 * 发起对话
	 */
	private void chat() {
		// Chat opens if any of this user's slots was bid on, or if this user's id, as a string, is
		// in the shared-user set.
		if(isBidded){
			enterChat();
		}else if(MyApplication.hasSharedUserNames.contains(userId+"")){
			enterChat();
		}else{
			new iphoneDialogBuilder(this)
			.setTitle("温馨提示")
			.setMessage("您必须先竞拍该用户的时间才能向其发起聊天，或者分享本软件后免费开放一个聊天对象。")
			.setPositiveButton("取消",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();	
				}
			})
			.setNegativeButton("分享软件", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent=new Intent(UserInterfaceActivity.this,ShareSofewareActivity.class);
					intent.putExtra("from", 1);
					intent.putExtra("userid", userId+"");
					// The share screen returns with ShareSofware, and onActivityResult opens the
					// chat on RESULT_OK.
					startActivityForResult(intent, ShareSofware);
					overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
				}
			})
			.create().show();
		}
	}
	private void enterChat(){
		Intent intent=new Intent(UserInterfaceActivity.this,ChatActivity.class);
		intent.putExtra("userId", userId+"");
		intent.putExtra("nickname", nickname);
		intent.putExtra("avatar", avatar);
		startActivity(intent);
		// The profile closes once the chat is launched, so back does not return here.
		finish();
		overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
	}
	/**
	 * 设置产品信息
	 * @throws ParseException 
	 */
	private void settingProducts() throws ParseException {
		// Adds one tab per product, in list order, using the userinterface_tab layout as the
		// indicator. Tab i's content comes from TabFactory with index i, so tab positions match
		// proList indexes.
		for(int i=0;i<proList.size();i++)
		{
			View tab=LayoutInflater.from(this).inflate(R.layout.userinterface_tab, null);
			th_auctions.setup();
			th_auctions.addTab(th_auctions.newTabSpec("tab"+i).setContent(new TabFactory(this,i)).setIndicator(tab));
		}
		final HorizontalScrollView hsv=(HorizontalScrollView) th_auctions.findViewById(R.id.hsv);
		// Selects the tab whose product id matches the "productid" extra. With no match or no
		// extra, the first tab stays selected, and with duplicate ids the last match wins.
		int productid=getIntent().getIntExtra("productid", 0);
		int index=0;
		for(int i=0;i<proList.size();i++)
		{
			if(proList.get(i).getProudctId()==productid)
			{
				index=i;
			}
		}
		th_auctions.setCurrentTab(index);
		final int x=getX(index);
		// The tab strip is scrolled after a one-second delay, using a new handler on the main
		// thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				hsv.smoothScrollTo(x, 0);
			}
		}, 1000);
		TabWidget tabWidget=th_auctions.getTabWidget();
		updateTab(tabWidget);
		th_auctions.setOnTabChangedListener(new OnTabChangedListener());
	}
	/**
	 * Treats each indicator as 113dp wide and returns the scroll offset that puts the selected
	 * tab's left edge at the middle of the screen, never below 0. For example, index 4 at density
	 * 2 gives 904px; on a 720px screen the middle is 360, so x=544, while index 1 gives 226-360,
	 * which clamps to 0.
	 */
	private int getX(int index) {
		int objectWidth=index*DensityUtil.dip2px(this, 113);
		int center=getWindowManager().getDefaultDisplay().getWidth()/2;
		int x=objectWidth-center;
		x=x>0?x:0;
		return x;
	}
	class OnTabChangedListener implements TabHost.OnTabChangeListener{
		@Override
		public void onTabChanged(String tabId) {
			th_auctions.setCurrentTabByTag(tabId);
			try {
				// Recolours the indicators so that the newly selected tab is highlighted.
				updateTab(th_auctions.getTabWidget());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Relies on indicator i belonging to proList item i, and on each indicator root being a
	 * RelativeLayout whose first child is the TextView.
	 */
	private void updateTab(TabWidget tabWidget) throws ParseException {
		for(int i=0;i<tabWidget.getChildCount();i++)
		{
			RelativeLayout rlLayout=(RelativeLayout) tabWidget.getChildAt(i);
			TextView tv=(TextView) rlLayout.getChildAt(0);
			//标签显示时间段开始日期和星期
			SimpleDateFormat sdf=new SimpleDateFormat("MM-dd");
			long startTime=proList.get(i).getStartTime();
			Date d=new Date(startTime);
			String date=sdf.format(d);
			Calendar cal = Calendar.getInstance();  
            cal.setTime(d);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives an index from 0 to 6
            // into Constant.week.
            String day_of_week=Constant.week[cal.get(Calendar.DAY_OF_WEEK)-1];
			tv.setText(new StringBuilder(String.valueOf(date)).append(" ").append(day_of_week).toString());
			rlLayout.setGravity(Gravity.CENTER);
			if(th_auctions.getCurrentTab()==i)
			{
				tv.setTextColor(getResources().getColor(R.color.tab_tvColor_p));
			}else{
				tv.setTextColor(getResources().getColor(R.color.tab_tvColor_n));
			}
		}
	}
	/**
	 * Builds the content view for the product at index i of proList whenever the tab host asks for
	 * that tab's content.
	 */
	public class TabFactory implements TabHost.TabContentFactory {
		private Context context;
		private int i;
		public TabFactory(Context c,int i) {
			context=c;
			this.i=i;
		}
		public View createTabContent(String tag) {
			View ll_content=LayoutInflater.from(context).inflate(R.layout.autionmessage_item,null);
			TextView tv_timespan=(TextView)ll_content.findViewById(R.id.tv_timespan);
			TextView tv_price=(TextView)ll_content.findViewById(R.id.tv_price);
			TextView tv_totaltime=(TextView)ll_content.findViewById(R.id.tv_totaltime);
			TextView tv_address=(TextView)ll_content.findViewById(R.id.tv_address);
			TextView tv_skill=(TextView)ll_content.findViewById(R.id.tv_skill);
			TextView tv_describe=(TextView)ll_content.findViewById(R.id.tv_describe);
			TextView tv_autctioner=(TextView)ll_content.findViewById(R.id.tv_autctioner);
			TextView tv_maxPrice=(TextView)ll_content.findViewById(R.id.tv_maxPrice);
			TextView tv_remindTime=(TextView)ll_content.findViewById(R.id.tv_remindtime);
			Button btn_bidding=(Button)ll_content.findViewById(R.id.btn_bidding);
			
			Product pro=proList.get(i);
			
			SimpleDateFormat sdf=new SimpleDateFormat("HH:mm");
			long startTime=pro.getStartTime();
			long endTime=pro.getEndTime();
			Date d1=new Date(startTime);
			Date d2=new Date(endTime);
			tv_timespan.setText(new StringBuilder(
					String.valueOf(sdf.format(d1)))
			.append("-").append(sdf.format(d2)).toString());
			tv_price.setText(new StringBuilder(String.valueOf(pro.getPrice())).toString());
			// The duration comes from Tool.interval, which gets the start and end as HH:mm strings
			// and is shown in hours.
			String totaltime=Tool.interval(sdf.format(d1),sdf.format(d2));
			tv_totaltime.setText(new StringBuilder("元/")
			.append(totaltime).append("小时").toString());
			tv_address.setText(pro.getArea());
			tv_skill.setText(pro.getSkill());
			tv_describe.setText(pro.getDesc());
			tv_autctioner.setText(new StringBuilder(String.valueOf(pro.getBuyer_count()))
			.append("人竞拍").toString());//参与竞拍人数
			tv_maxPrice.setText("(目前最高价"+pro.getHighest_price()+"元)");
			String btn_text;
			// sex comes from the profile, and any value other than "male" gets the feminine button
			// text.
			if(sex.equals("male"))
			{
				btn_text="竞拍他的时间";
			}else{
				btn_text="竞拍她的时间";
			}
			btn_bidding.setText(btn_text);//用户性别，竞拍按钮文字
			//竞拍结束时间
			try {
				tv_remindTime.setVisibility(View.VISIBLE);
				Date test=new Date(pro.getStartTime());
				Log.d("time", test.toString());
				// The reminder line and the bid button are handed to TimeUtil together with the
				// slot's start time.
				TimeUtil.apartThatTime(test, 0, "已截止", tv_remindTime, btn_bidding);
			} catch (Exception e) {
				e.printStackTrace();
			}
			final int status=pro.getStatus();
			final int proId=pro.getProudctId();
			final int price=pro.getPrice();
			btn_bidding.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(UserInterfaceActivity.this,BiddingActivity.class);
					intent.putExtra("productid", proId);
					intent.putExtra("minprice", price);
					startActivityForResult(intent, 0);
					overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
					// Remembers which button was tapped, so onActivityResult can update it.
					UserInterfaceActivity.this.btn_bidding=(Button)v;
				}
			});
			// Rules for someone else's slot: a nonzero status disables the button with its own
			// text; status 0 with a start time already past also disables it; an earlier bid by
			// the viewer overrides the text. On your own profile every button is disabled.
			if(userId!=LoginActivity.userId)
			{
				if(status!=0)
				{
					Log.d("status", "status=0");
					//设置竞拍按钮无效
					btn_bidding.setText("无法竞拍该时间");
					btn_bidding.setTextColor(getResources().getColor(R.color.publish_select_p));
					btn_bidding.setEnabled(false);
				}else{
					//如果当前时间大于时间段的开始时间
					long now=new Date().getTime();
					if(startTime<now)
					{
						//设置无效
						btn_bidding.setTextColor(getResources().getColor(R.color.publish_select_p));
						btn_bidding.setEnabled(false);
					}
				}
				if(pro.getIsBidded())
				{
					btn_bidding.setText("您已竞拍该时间");
					btn_bidding.setTextColor(getResources().getColor(R.color.publish_select_p));
					btn_bidding.setEnabled(false);
				}
			}else{
				//用户本人拍不了自己
				btn_bidding.setTextColor(getResources().getColor(R.color.publish_select_p));
				btn_bidding.setEnabled(false);
			}
			
			return ll_content;
		}
	}
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results from either screen change nothing.
		if(resultCode==Activity.RESULT_OK)
		{
			if(requestCode==ShareSofware)
			{
				Tool.ShowMessage(UserInterfaceActivity.this, "分享成功，您可以与该用户聊天啦！");
				enterChat();
			}else{
				// Any other OK result is a bid placed from a tab button. It also sets isBidded, so
				// the message button opens chat straight away next time.
				isBidded=true;
				btn_bidding.setText("你已竞拍该时间");
				btn_bidding.setTextColor(getResources().getColor(R.color.publish_select_p));
				btn_bidding.setEnabled(false);
				//弹出竞拍成功提示
				new iphoneDialogBuilder(this)
				.setMessage("竞拍成功")
				.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();	
					}
				})
				.create().show();
				
			}
		}
	}
}
