/*
 * Shows the user's own time listings in two tabs: times they are selling and times they have bid
 * on. Each list is fetched on a background ThreadUtil thread, and the reply comes back to one
 * shared handler; receiveDataSuccuess picks the selling or the bidding parser by whether the reply
 * carries a sellingList. Each parser rebuilds its list, sorts it into a new adapter, then posts
 * the scheduling of SheduleTask reminders to run after the current message. The publish button
 * opens PublishMytimeActivity only once MainActivity.canPublish is set; until then a profile
 * request goes to myInfoHandler, which sets the flag. onCreateView must bind the views before
 * onActivityCreated calls requestSell, because both request methods touch them.
 */
package com.example.timemarket.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.example.timemarket.R;
import com.example.timemarket.activity.MainActivity;
import com.example.timemarket.activity.PublishMytimeActivity;
import com.example.timemarket.adapter.MytimeBiddingAdapter;
import com.example.timemarket.adapter.MytimeSellAdapter;
import com.example.timemarket.bean.MyUser;
import com.example.timemarket.bean.Product;
import com.example.timemarket.common.NetworkUtil;
import com.example.timemarket.common.PropertiesUtils;
import com.example.timemarket.common.SortUtil;
import com.example.timemarket.common.Tool;
import com.example.timemarket.constant.ActionErrorCode;
import com.example.timemarket.constant.AddressData;
import com.example.timemarket.dialog.AlterDialog;
import com.example.timemarket.push.SheduleTask;
import com.example.timemarket.threads.ThreadUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint check on fragments with a non-default constructor is silenced because of the Context
 * constructor below.
 */
@SuppressLint("ValidFragment")
public class MyTimeActivity extends Fragment implements OnClickListener{
	private static final String TAG = "MyTimeActivity";

	/**
	 * It is cast to Activity for finish() and the transition calls, so it must hold an Activity.
	 */
	private Context context;
	public MyTimeActivity(){

	}
	
	
	/**
	 * Every request, dialog and toast here reads context. The no-argument constructor, which the
	 * system uses to recreate the fragment, leaves it to onAttach.
	 */
	public MyTimeActivity(Context context){
		this.context = context;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Recreated by the system through the no-argument constructor: the context comes from here.
		if (this.context == null) {
			this.context = context;
		}
	}

	@Override
	 public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);	
			initData();
			requestSell();
	 }

		
	private void initData(){
		
		
	}

	/**
	 * The request only starts the thread and swaps the list for the spinner; the shared handler
	 * later hides the spinner and shows the list. Without a network, the error layout is shown
	 * instead, and its refresh button calls this method again.
	 */
	public void requestSell() {
		if(NetworkUtil.isNetworkAvailable(context)){
			//有网络发送请求
			try{
				// The two list requests send the same empty object and differ only in the request
				// code passed beside it.
				JSONObject sendData = new JSONObject();
				new Thread(new ThreadUtil(handler,sendData,ThreadUtil.REQTIMESELLING)).start();
				lv_selltimes.setVisibility(View.GONE);
				layout_sell_error.setVisibility(View.GONE);
				pb_sell.setVisibility(View.VISIBLE);
			}catch(Exception e){
				e.printStackTrace();
				Tool.ShowMessage(context, "请求数据失败");
			}
		}else{
			lv_selltimes.setVisibility(View.GONE);
			pb_sell.setVisibility(View.GONE);
			layout_sell_error.setVisibility(View.VISIBLE);
			Button btn_refresh = (Button) layout_sell_error.findViewById(R.id.btn_refresh);
			// An empty reply may have hidden this button (see receiveSellSuccuess), so it is shown
			// again before it is wired.
			if(!btn_refresh.isShown()){
				btn_refresh.setVisibility(View.VISIBLE);
			}
			// setOnClickListener replaces any earlier listener, so repeated offline attempts leave
			// one retry action rather than several.
			btn_refresh.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					requestSell();
				}
			});
			TextView tv_promption = (TextView) layout_sell_error.findViewById(R.id.tv_errorpromption);
			tv_promption.setText(getString(R.string.nouserful_network));
		}
	}
	
	  

	/**
	 * Mirrors requestSell for the bidding tab's views and request code; its reply reaches the same
	 * handler.
	 */
	private void requestAuction(){
		
		if(NetworkUtil.isNetworkAvailable(context)){
			try{
				JSONObject sendData = new JSONObject();
				new Thread(new ThreadUtil(handler,sendData,ThreadUtil.REQTIMEACUTION)).start();
				lv_biddingtimes.setVisibility(View.GONE);
				layout_bidding_error.setVisibility(View.GONE);
				pb_bidding.setVisibility(View.VISIBLE);
			}catch(Exception e){
				e.printStackTrace();
				Tool.ShowMessage(context, "请求数据失败");
			}
		}else{
			lv_biddingtimes.setVisibility(View.GONE);
			pb_bidding.setVisibility(View.GONE);
			layout_bidding_error.setVisibility(View.VISIBLE);
			Button btn_refresh = (Button) layout_bidding_error.findViewById(R.id.btn_refresh);
			if(!btn_refresh.isShown()){
				btn_refresh.setVisibility(View.VISIBLE);
			}
			btn_refresh.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					requestAuction();
				}
			});
			TextView tv_promption = (TextView) layout_bidding_error.findViewById(R.id.tv_errorpromption);
			tv_promption.setText(getString(R.string.nouserful_network));
		}
	}
	
	
	
	
	
	/**
	 * Both list requests reply here, with what == 1 meaning the reply text is in the bundle under
	 * "data". A nonzero error code shows its prompt from PropertiesUtils. Parse failures are only
	 * printed.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			// A reply does not say which tab asked, so every visible spinner is cleared. For
			// example, with both requests in flight, the first reply hides both spinners.
			if(pb_sell.getVisibility()==View.VISIBLE){
				pb_sell.setVisibility(View.GONE);
				lv_selltimes.setVisibility(View.VISIBLE);
			}
			if(pb_bidding.getVisibility()==View.VISIBLE){
				pb_bidding.setVisibility(View.GONE);
				lv_biddingtimes.setVisibility(View.VISIBLE);
			}
			Bundle bundle = msg.getData();
			if(msg.what==1){
				try {
					JSONObject jo = new JSONObject(bundle.getString("data"));
					int error = jo.getInt("error");
					if(error == ActionErrorCode.NO_ERROR){
						receiveDataSuccuess(jo);
					}
					else{
						Tool.ShowMessage(context, PropertiesUtils.getPrompt(error));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else{
				Tool.ShowMessage(context, "网络不太好哦，请检查~");
			}
		}
	};
	
	/**
	 * Receives the profile requested by publish(). OTHER_DEVICE_LOGIN opens the conflict dialog. A
	 * profile with both a home city and an avatar allows publishing; otherwise AlterDialog asks
	 * the user, by nickname, to complete it.
	 */
	private Handler myInfoHandler = new Handler(){
		public void handleMessage(Message msg){
			Bundle bundle = msg.getData();
			if(msg.what == 1){
				try {
					JSONObject jo = new JSONObject(bundle
							.getString("data"));					
					// An error reply carries no profile: it is reported as the lists' replies are.
					int error = jo.getInt("error");
					if(error == ActionErrorCode.OTHER_DEVICE_LOGIN){
						MainActivity.showConflictDialog(getActivity());
						return;
					}else if(error != ActionErrorCode.NO_ERROR){
						Tool.ShowMessage(context, PropertiesUtils.getPrompt(error));
						return;
					}
					String homeCity = jo.getString("homeCity");
					String avatar=jo.getString("avatarMedium");
					String nickName = jo.getString("nickname");
					if(!homeCity.isEmpty()&&!avatar.isEmpty()){
						// The flag is set before publish() so that the nested call takes the
						// Activity branch instead of requesting the profile again; later clicks
						// also skip the request.
						MainActivity.canPublish = true;
						publish();
					}else{						
						//弹出对话框
						AlterDialog.showDialog(context, 1, nickName);
					}
				} catch (Exception e) {
					e.printStackTrace();	
					((Activity) context).finish();
				}
			}else{
				Tool.ShowMessage(context, "网络不太好哦，请检查~");
			}
		}

	};
	
	
	protected void receiveDataSuccuess(JSONObject jo) throws Exception {
		
		// isNull is true both for a missing key and for an explicit JSON null, so either sends the
		// reply to the bidding parser.
		if(jo.isNull("sellingList")){
			//没有sellingList时按竞拍列表处理
			receiveAuctionSuccuess(jo);
		}else{
			receiveSellSuccuess(jo);
		}
		
	}
	
	protected void receiveSellSuccuess(JSONObject jo) throws JSONException, ParseException {
		int count = jo.getInt("count");
		// With count 0, the no-content text appears only while sellList is still null. Once a list
		// exists, even one emptied by a tab click, an empty reply changes nothing on screen.
		if(count!=0){
			if(!lv_selltimes.isShown()){
				lv_selltimes.setVisibility(View.VISIBLE);
				layout_sell_error.setVisibility(View.GONE);
			}
		}else{
			if(sellList==null){
				if(!layout_sell_error.isShown()){
					lv_selltimes.setVisibility(View.GONE);
					layout_sell_error.setVisibility(View.VISIBLE);
				}
				Button btn_refresh = (Button) layout_sell_error.findViewById(R.id.btn_refresh);
				// Retrying would bring the same empty answer, so the button is hidden and the
				// prompt is changed. This happens only while the button is showing, that is, once
				// per change away from the network-error state.
				if(btn_refresh.isShown()){
					btn_refresh.setVisibility(View.GONE);
					TextView tv_promption = (TextView) layout_sell_error.findViewById(R.id.tv_errorpromption);
					tv_promption.setText(getString(R.string.sell_notfoundcontent));
				}
			}
			return;
		}
		// The list is reused across replies. Each reply is the whole list and replaces it, so two
		// replies in flight do not list the items twice.
		if(sellList==null){
		sellList= new ArrayList<Product>();
		}
		sellList.clear();
		JSONArray selling_list = jo.getJSONArray("sellingList");
		for(int i=0;i<selling_list.length();i++){
			JSONObject product = selling_list.getJSONObject(i);
			Product pro = new Product();
			pro.setProudctId(product.getInt("id"));
			pro.setDesc(product.getString("comment"));
			pro.setHighest_price(product.getInt("topprice"));
			pro.setPrice(product.getInt("price"));
			pro.setSkill(product.getString("skill"));
			pro.setStartTime(product.getLong("startTime"));
			pro.setEndTime(product.getLong("endTime"));
			// The numeric codes index the AddressData tables, and the free-text part is added at
			// the end. For example, province 2, city 0, area 3 gives PROVINCES[2] + CITIES[2][0] +
			// COUNTIES[2][0][3] + parea. An index out of range throws, and the handler's catch
			// prints it with the list only partly filled.
			pro.setArea(AddressData.PROVINCES[product.getInt("province")]+AddressData.CITIES[product.getInt("province")][product.getInt("city")]+AddressData.COUNTIES[product.getInt("province")][product.getInt("city")][product.getInt("area")]+product.getString("parea"));
			pro.setStatus(product.getInt("status"));
			pro.setBuyer_count(product.getInt("hot"));
			JSONArray buyer_list = selling_list.getJSONObject(i).getJSONArray("buyers");	
			
			List<MyUser> buyerList = new ArrayList<MyUser>();
			for(int j=0;j<buyer_list.length();j++){
				JSONObject buyer = buyer_list.getJSONObject(j);
				MyUser user = new MyUser();
				user.setUserId(buyer.getInt("userid"));
				user.setNickName(buyer.getString("nickname"));
				// Backslashes become forward slashes, so a\b.jpg is stored as a/b.jpg.
				user.setAvatar(buyer.getString("avatarSmall").replace("\\", "/"));
				user.setPrice(buyer.getInt("biddingPrice"));
				user.setBidTime(buyer.getLong("creationTime"));
				int status = buyer.getInt("status");
				user.setStatus(status);
				// A buyer whose status is 1 or 5 becomes the chosen one; if several match, the
				// last in the array wins.
				if(status == 1||status==5){
					pro.setChoosen(user);
				}
				buyerList.add(user);
			}
			pro.setAuctionList(buyerList);
			sellList.add(pro);
		}

		settingSellingTime();
		// The new Handler is created on the main thread, so settingHammer runs there once the
		// current message finishes, after the adapter has been set.
		new Handler().post(new Runnable(){
			public void run(){
					settingHammer();
				}
		});
	}
	
	/**
	 * For each product with status 0 and at least one bidder, a reminder is set every 30 minutes
	 * up to and including startTime. The first one is at four hours before the start, or at the
	 * first half-hour step still ahead if less time is left. Failures are caught for the whole
	 * list, so the products after a failing one get no reminders.
	 */
	private void settingHammer() {
	
		try {
			for(int i=0;i<sellList.size();i++){
					Product pro = sellList.get(i);
					int productid = pro.getProudctId();
					int status = pro.getStatus();
					int buyer_count = pro.getBuyer_count();
					long startTime = pro.getStartTime();
					long endTime = pro.getEndTime();
					//只给status==0并且竞标人数不为0的设置落槌提醒
					if((status==0)&&(buyer_count!=0)){
						Date startDate = new Date(startTime);
						Date endDate = new Date(endTime);
						String startStr = sdf.format(startDate);
						String endStr = sdf.format(endDate);
						JSONObject notifyData = new JSONObject();
						notifyData.put("message", "您好，您发布的"+startStr+"至"+endStr+"即将过期,请尽快选择中标人");
						long now = new Date().getTime();
						// Four hours is 14,400,000 ms. With the start five hours away, reminders
						// fall at 4h, 3.5h and so on down to 0h before the start: nine calls.
						long when = startTime - (long)4*1000*60*60;
						if(when-now<0){
							// Integer division rounds toward zero. With the start 95 minutes away,
							// time is 3 and when is 90 minutes before the start, giving reminders
							// at 90, 60, 30 and 0 minutes before. If the start is 50 minutes past,
							// time is -1, when lies after the start, and the loop runs zero times.
							long time = (startTime-now)/(30*1000*60);
							when = startTime-time*30*1000*60;							
						}
						while(when<=startTime){
							//调用落槌提醒
							SheduleTask.hammer(context, notifyData, productid, when);
							when = when + 30*1000*60; 
						}
                     }	
			   }
			
		} catch (Exception e) {
			e.printStackTrace();
			Tool.ShowMessage(context, "设置落槌提醒异常");
		}
		
		
		
	}

	/**
	 * Each shoppingList entry wraps a product and adds the user's own bid: biddingid, a status and
	 * myprice. The product carries its owner as "user".
	 */
	protected void receiveAuctionSuccuess(JSONObject jo) throws JSONException, ParseException {

		int count = jo.getInt("count");
		if(count!=0){
			if(!lv_biddingtimes.isShown()){
				lv_biddingtimes.setVisibility(View.VISIBLE);
				layout_bidding_error.setVisibility(View.GONE);
			}
		}else{
			if(auctionList == null){
				if(!layout_bidding_error.isShown()){
					lv_biddingtimes.setVisibility(View.GONE);
					layout_bidding_error.setVisibility(View.VISIBLE);
				}
				Button btn_refresh = (Button) layout_bidding_error.findViewById(R.id.btn_refresh);
				if(btn_refresh.isShown()){
					btn_refresh.setVisibility(View.GONE);
					TextView tv_promption = (TextView) layout_bidding_error.findViewById(R.id.tv_errorpromption);
					tv_promption.setText(getString(R.string.bidding_notfoundcontent));
				}
			}
			return;
		}
		if(auctionList==null){
			auctionList = new ArrayList<Product>();
		}
		// Each reply is the whole list, so a second reply in flight does not list it twice.
		auctionList.clear();
		JSONArray shopping_list = jo.getJSONArray("shoppingList");
		for(int i=0;i<shopping_list.length();i++){
			JSONObject item = shopping_list.getJSONObject(i);
			JSONObject product = item.getJSONObject("product");
			Product pro = new Product();
			pro.setbiddingid(item.getInt("biddingid"));
			pro.setProudctId(product.getInt("id"));
			pro.setDesc(product.getString("comment"));
			pro.setPrice(product.getInt("price"));
			pro.setSkill(product.getString("skill"));
			pro.setStartTime(product.getLong("startTime"));
			pro.setEndTime(product.getLong("endTime"));
			pro.setArea(AddressData.PROVINCES[product.getInt("province")]+AddressData.CITIES[product.getInt("province")][product.getInt("city")]+AddressData.COUNTIES[product.getInt("province")][product.getInt("city")][product.getInt("area")]+product.getString("parea"));
			pro.setBuyer_count(product.getInt("hot"));
			
			JSONObject owner = product.getJSONObject("user");
			MyUser user = new MyUser();
			user.setUserId(owner.getInt("id"));
			user.setNickName(owner.getString("nickname"));
			user.setAvatar(owner.getString("avatarSmall").replace("\\", "/"));
			pro.setUser(user);
			pro.setStatus(product.getInt("status"));
			// The "chosen" entry is read only for product status 1 or 6, so for other statuses the
			// key need not be present.
			if(pro.getStatus()==1||pro.getStatus()==6){
				JSONObject choosenJo = item.getJSONObject("chosen");
				MyUser choosen = new MyUser();
				choosen.setPrice(choosenJo.getInt("biddingPrice"));
				choosen.setUserId(choosenJo.getInt("userid"));
				choosen.setNickName(choosenJo.getString("nickname"));
				choosen.setAvatar(choosenJo.getString("avatarSmall").replace("\\", "/"));
				pro.setChoosen(choosen);
			}
			// This is the user's own bid status, separate from the product status;
			// settingAuctionPush relies on it.
			pro.setMystatus(item.getInt("status"));
			pro.setMyprice(item.getInt("myprice"));
			auctionList.add(pro);
		}
		settingAuctionTime();
		new Handler().post(new Runnable(){
			public void run(){
				settingAuctionPush();
			}
		});
		
	}
	
	
	/**
	 * For each bid with mystatus 1 whose start is still ahead, meeting reminders are set every 30
	 * minutes from two hours before the start, using code 20. A safety notice follows 30 minutes
	 * after the start (code 21), and a payment-confirmation notice comes at endTime (code 22). One
	 * JSON object carries each message in turn.
	 */
	private void settingAuctionPush() {
		try {
			for(int i=0;i<auctionList.size();i++){
					Product pro = auctionList.get(i);
					int status = pro.getMystatus();
					long startTime = pro.getStartTime();
					long endTime = pro.getEndTime();
					String nickName = pro.getUser().getNickName();					
					long now = new Date().getTime();
					// 1 只有中标人的会面时间才有效 2 当前时间大于约会开始时间不再生效
					if(status==1&&(now<startTime)){
						Date startDate = new Date(startTime);
						Date endDate = new Date(endTime);
						String startStr = sdf.format(startDate);
						String endStr = sdf.format(endDate);
						
						JSONObject notifyData = new JSONObject();
						notifyData.put("message", "您好，您中标的"+startStr+"至"+endStr+"即将到来,请准时赴约,"+nickName+"等着您呢");
						// Two hours is 7,200,000 ms. With the start 70 minutes away, this is in
						// the past, so time = 70 / 30 = 2 and reminders fall 60, 30 and 0 minutes
						// before the start.
						long when = startTime - (long)2*1000*60*60;
						//距开始不足两小时，则从当前时间之后按半小时对齐开始时间提醒
						if(when-now<0){
							long time = (startTime-now)/(30*1000*60);
							when = startTime - time*30*1000*60;							
						}
						while(when<=startTime){
							//调用会面提醒
							SheduleTask.appointment(context, notifyData, when, 20);
							when = when + 30*1000*60; 
						}
						notifyData.put("message", "您好，请注意赴约期间的人身、财物安全，有任何危险请即拨打110");
						//计算出约会开了半小时
						when = startTime + (long)30*1000*60; 
						SheduleTask.safe(context, notifyData,when,21) ;						
						notifyData.put("message", "您好，您与"+nickName+"的会面已经结束，请即完成支付确认流程。");
						when = endTime;
						SheduleTask.affirm(context, notifyData, when, 22);
                     }	
			   }
			
		} catch (JSONException e) {
			e.printStackTrace();
			Tool.ShowMessage(context, "设置定时器异常");
		}
	
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {  
		    View view = inflater.inflate(R.layout.mytime, container, false);  		    	
	   
		// The TabHost is found by id rather than hosted by a TabActivity, so setup() must run
		// before any addTab.
		th_mytime = (TabHost) view.findViewById(R.id.th_mytime);		
		layout_sell_error = (LinearLayout) view.findViewById(R.id.layout_sell_error);
		layout_bidding_error = (LinearLayout) view.findViewById(R.id.layout_bidding_error);
		lv_selltimes = (ListView) view.findViewById(R.id.lv_selltimes);
		lv_biddingtimes = (ListView) view.findViewById(R.id.lv_biddingtimes);
		pb_sell = (ProgressBar) view.findViewById(R.id.pb_sell);
		pb_bidding = (ProgressBar) view.findViewById(R.id.pb_bidding);
		
		ib_bidding = (ImageButton) view.findViewById(R.id.ib_bidding);
		ib_bidding.setOnClickListener(this);
		
		
		
		//初始化tab头部
		View tab_left = LayoutInflater.from(context).inflate(R.layout.mytime_tab_left, null);
		View tab_right = LayoutInflater.from(context).inflate(R.layout.mytime_tab_right, null);
		th_mytime.setup();
		th_mytime.addTab(th_mytime.newTabSpec("tab1").setIndicator(tab_left).setContent(R.id.mytime_tc_item1));
		th_mytime.addTab(th_mytime.newTabSpec("tab2").setIndicator(tab_right).setContent(R.id.mytime_tc_item2));
		
		//注册TabWidget点击事件
		tabWidget = th_mytime.getTabWidget();
		initTabWidgetClickListener();
		
		return view;  
	} 
	
	
	private RelativeLayout rlLeft;
	private RelativeLayout rlRight;
	/**
	 * The indicator views get their own click listeners, so choosing a tab switches it, recolors
	 * both labels, empties that tab's list and requests it again. Each indicator layout must be a
	 * RelativeLayout whose first child is a TextView, or the casts throw.
	 */
	private void initTabWidgetClickListener(){
		
		rlLeft = (RelativeLayout) tabWidget.getChildAt(0);
		rlRight = (RelativeLayout) tabWidget.getChildAt(1);
		final TextView tvLeft = (TextView) rlLeft.getChildAt(0);
		final TextView tvRight = (TextView) rlRight.getChildAt(0);
		
		rlLeft.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {		
			  th_mytime.setCurrentTab(0);
			  tvLeft.setTextColor(getResources().getColor(R.color.mytime_tab_left_p));
			  tvRight.setTextColor(getResources().getColor(R.color.mytime_tab_left_n));	
			  if(sellList!=null){
			  // Emptying the list in place and notifying clears the old rows while the new request
			  // loads.
			  sellList.removeAll(sellList);
			  mytimeselladapter.notifyDataSetChanged();
			  }
			  requestSell();			  
			}		
		});
		
		rlRight.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				th_mytime.setCurrentTab(1);
				tvLeft.setTextColor(getResources().getColor(R.color.mytime_tab_left_n));
				tvRight.setTextColor(getResources().getColor(R.color.mytime_tab_left_p));
				if(auctionList!=null){
				auctionList.removeAll(auctionList);
				((BaseAdapter) lv_biddingtimes.getAdapter()).notifyDataSetChanged();
				}
				requestAuction();
			}
		});
		
		// The starting colors match tab 0 being current.
		tvLeft.setTextColor(getResources().getColor(R.color.mytime_tab_left_p));
		tvRight.setTextColor(getResources().getColor(R.color.mytime_tab_left_n));
	}
	


	private TabWidget tabWidget;
	private TabHost th_mytime;
	private MytimeSellAdapter mytimeselladapter;
	/**
	 * Null until the first reply with items, and receiveSellSuccuess uses that null to spot the
	 * first empty reply; after that, each reply refills the same list.
	 */
	private List<Product> sellList;
	private ListView lv_selltimes;

	private LinearLayout layout_sell_error;
	private LinearLayout layout_bidding_error;
	private ProgressBar pb_sell;
	private ProgressBar pb_bidding;
	/**
	 * Follows the same null-then-reused rule as sellList, for the bidding tab.
	 */
	private List<Product> auctionList;
	private ListView lv_biddingtimes;
	private SharedPreferences sp;
	
	/**
	 * Formats the reminder times as year, month, day, hour and minute; it is used only from
	 * main-thread code.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分");
	private ImageButton ib_bidding;
	/**
	 * The list is sorted before the adapter is built, so the positions seen by onActivityResult
	 * index the sorted order.
	 */
	private void settingSellingTime() throws ParseException{
		SortUtil.SellListSort(sellList);		
		mytimeselladapter = new MytimeSellAdapter(context, sellList);
		lv_selltimes.setAdapter(mytimeselladapter);
		lv_selltimes.setItemsCanFocus(true);
	}
	/**
	 * Sets the product and its buyer at those positions to status 1, the value receiveSellSuccuess
	 * treats as chosen. The change is made in memory only and shown through the existing adapter.
	 */
	public void refreshMytimeSellAdapter(int sellListPos,int buyerPos) throws ParseException{
		Product pro=sellList.get(sellListPos);
		pro.setStatus(1);
		MyUser pc = (MyUser) pro.getAuctionList().get(buyerPos);
		pc.setStatus(1);
		mytimeselladapter.notifyDataSetChanged();
	}
	private void settingAuctionTime() throws ParseException{
		SortUtil.BiddingListSort(auctionList);
		lv_biddingtimes.setAdapter(new MytimeBiddingAdapter(context, auctionList));
		
	}

	/**
	 * ib_bidding is the only view registered with this listener.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_bidding:
			publish();
			break;

		default:
			break;
		}
		
	}
	/**
	 * When the flag is not set, the profile reply in myInfoHandler decides, and it calls this
	 * method again once the flag is set.
	 */
	private void publish(){
		if(MainActivity.canPublish){
			Intent intent = new Intent(context, PublishMytimeActivity.class);
			startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
		}else{
			//判断是否完善信息
			JSONObject sendData = new JSONObject();
			new Thread(new ThreadUtil(myInfoHandler,sendData,ThreadUtil.REQUSERINFO)).start();
		}
	}
	/**
	 * 1 selects the selling tab and any other value the bidding tab. performClick runs the tab
	 * listener, so the list also reloads; onCreateView must have run first.
	 */
	public void setCurrentIndex(int myTimeindex) {
		if(myTimeindex == 1){
			rlLeft.performClick();
		}else{
			rlRight.performClick();
		}
		
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity context = (Activity) this.context;
        if (resultCode == Activity.RESULT_OK) {
        	try {
    			// -1 marks a missing extra; the refresh runs only when both positions are present.
    			int sellListPos = data.getIntExtra("sellListPos", -1);
    			int buyerPos = data.getIntExtra("buyerPos", -1);
    			Log.d("sellListPos,buyerPos", sellListPos+","+buyerPos);
    			if((sellListPos!=-1)&&(buyerPos!=-1)){
    				refreshMytimeSellAdapter(sellListPos,buyerPos);
    			}				
    		} catch (ParseException e) {
    			e.printStackTrace();
    		}
        }

    }
	
}
