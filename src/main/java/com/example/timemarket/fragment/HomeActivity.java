/*
 * Shows a two-column feed of product entries in a pull-to-refresh scroll view, with a rotating
 * banner above it and a filter popup. Requests run on ThreadUtil threads and come back to handler,
 * which appends the parsed products to infoList, advances the server offset from, and lays out the
 * next batch of five items through waterfall and addItem. Each successful feed reply then asks for
 * banner data, which bannerHandler handles. Scrolling to the bottom first shows items already held
 * in infoList, and requests the next server page only once all of them are shown. isrefreashing,
 * infoList (null means a reset), from, current_page, the column toggle y and the reused sendData
 * are shared by these paths, and pullDownRefresh resets them before loading a fresh first page.
 */
package com.example.timemarket.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.timemarket.R;
import com.example.timemarket.activity.MainActivity;
import com.example.timemarket.activity.PublishMytimeActivity;
import com.example.timemarket.activity.UserInterfaceActivity;
import com.example.timemarket.banner.TestFragmentAdapter;
import com.example.timemarket.bean.Banner;
import com.example.timemarket.bean.MyUser;
import com.example.timemarket.bean.Product;
import com.example.timemarket.common.DensityUtil;
import com.example.timemarket.common.ImageManager2;
import com.example.timemarket.common.NetworkUtil;
import com.example.timemarket.common.PropertiesUtils;
import com.example.timemarket.common.TimeUtil;
import com.example.timemarket.common.Tool;
import com.example.timemarket.constant.ActionErrorCode;
import com.example.timemarket.constant.Constant;
import com.example.timemarket.constant.MyApplication;
import com.example.timemarket.dialog.AlterDialog;
import com.example.timemarket.dialog.FilterPopupWindow;
import com.example.timemarket.threads.ThreadUtil;
import com.example.timemarket.views.BannerViewPager;
import com.example.timemarket.views.LazyScrollView;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页，展示卖时间所有内容
 */

@SuppressLint("ValidFragment")
public class HomeActivity extends Fragment implements android.view.View.OnClickListener ,
		LazyScrollView.OnScrollListener {

	/**
	 * Its height is set in onCreateView to half the screen width. It is shown only while the last
	 * banner reply held entries.
	 */
	private FrameLayout banner;
	private LinearLayout ll_filter;
	/**
	 * Three labels, filled by selectOk in filter-map order; unused slots are blanked.
	 */
	private TextView[] tv_conditions;		//展示筛选结果
	private ImageButton ib_bidding;
	private Button btn_ok;
	private ImageButton ib_pull_down;
	/**
	 * The same map instance is handed to FilterPopupWindow, so choices made in the popup are what
	 * selectOk reads. LinkedHashMap keeps them in insertion order. Keys 0, 1 and 2 are read by
	 * selectOk as sex, price and skill.
	 */
	private Map<Integer, Integer> filterMap;		//其索引是筛选类别，对应值是选中的具体选项
	private FilterPopupWindow fpw;

	private LinearLayout layout_error;

	private LinearLayout layout01; // 瀑布流1列
	private LinearLayout layout02;
	/**
	 * Page of count items in infoList that was laid out last. waterfall recomputes it from the
	 * views on screen, and onBottom advances it.
	 */
	private int current_page = 0; // 当前页
	/**
	 * Server offset sent as "from". pullDownRefresh resets it to 0, and each non-empty reply
	 * advances it in receiveDataSuccuess.
	 */
	private int from = 0;
	/**
	 * When infoList grows beyond this, waterfall drops its oldest entries.
	 */
	private static final int max = 60; // 一屏最多能显示多少条数据
	/**
	 * Items added per batch. request asks for 10 per call, so one reply fills two pages.
	 */
	private static final int count = 5; // 每页添加到瀑布流的条数
	private static final int num = 10;

	/**
	 * Set when a load starts and cleared by handler on any reply, so pull-down and onBottom don't
	 * start a second load in the meantime.
	 */
	private boolean isrefreashing = false;		//当前是否正在刷新
	private PullToRefreshScrollView mPullScrollView;
	private LazyScrollView lazyScrollView;

	private ProgressBar pb;
	private LinearLayout loading_footer;
	private TestFragmentAdapter mAdapter;

	/**
	 * Null until the first banner reply, which is why every lifecycle method checks it before use.
	 */
	BannerViewPager mPager;
	/**
	 * Opened in initData; requestBanner reads its "sex" entry.
	 */
	private SharedPreferences sp;
	/**
	 * Set by the constructor or by onAttach. Used for views and toasts, and cast to Activity for
	 * transitions and finish.
	 */
	private Context context;
	
	public HomeActivity(){
		
	}

	/**
	 * context is used throughout the fragment. The no-argument constructor, which the system uses
	 * to recreate it, leaves context to onAttach.
	 */
	public HomeActivity(Context context){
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home, container, false);

		// 筛选条件
		ll_filter = (LinearLayout) view.findViewById(R.id.ll_filter);
		layout_error = (LinearLayout) view.findViewById(R.id.layout_error);
		tv_conditions = new TextView[3];
		tv_conditions[0] = (TextView) ll_filter.findViewById(R.id.tv_condition1);
		tv_conditions[1] = (TextView) ll_filter.findViewById(R.id.tv_condition2);
		tv_conditions[2] = (TextView) ll_filter.findViewById(R.id.tv_condition3);

		ib_bidding = (ImageButton) view.findViewById(R.id.ib_bidding);
		ib_pull_down = (ImageButton) view.findViewById(R.id.ib_pull_down);
		btn_ok = (Button) view.findViewById(R.id.btn_ok);
		// The filter bar and the arrow both toggle the popup, btn_ok applies the filters, and
		// ib_bidding publishes.
		ll_filter.setOnClickListener(this);
		ib_bidding.setOnClickListener(this);
		ib_pull_down.setOnClickListener(this);
		btn_ok.setOnClickListener(this);

		// 下拉刷新
		mPullScrollView = (PullToRefreshScrollView) view
				.findViewById(R.id.ptrsview);
		mPullScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// GetDataTask does no background work; its onPostExecute calls
						// pullDownRefresh on the UI thread. The flag is set here, before that
						// runs, so request won't start the pull animation a second time.
						if (!isrefreashing) {
							new GetDataTask().execute();
							isrefreashing = true;
						}
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
					}
				});
		// LazyScrollView reports onTop, onBottom and onScroll to this fragment; onBottom drives
		// the paging.
		lazyScrollView = (LazyScrollView) mPullScrollView.getRefreshableView();
		lazyScrollView.getView();
		lazyScrollView.setOnScrollListener(this);

		layout01 = (LinearLayout) view.findViewById(R.id.layout01);
		layout02 = (LinearLayout) view.findViewById(R.id.layout02);

		filterMap = new LinkedHashMap<Integer, Integer>();

		fpw = new FilterPopupWindow(context, filterMap);

		pb = (ProgressBar) view.findViewById(R.id.pb);
		loading_footer = (LinearLayout) view.findViewById(R.id.loading_footer);

		// banner布局
		banner = (FrameLayout) view.findViewById(R.id.banner);
		// Keeps a 720:360 ratio. With a width of 1080 the height is 1080 / 720 * 360 = 540.
		// Dividing as double keeps the fraction: 1000 / 720 in int arithmetic would give 1.
		banner.getLayoutParams().height = (int) ((double) DensityUtil
				.width(context) / 720 * 360);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initData must run first so that sp is set before requestBanner reads it after the first
		// reply.
		initData();
		requestData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void initData() {
		sp = context.getSharedPreferences("myinfo",	Context.MODE_PRIVATE);
	}

	private void requestData() {
		// Starts from an empty body, so the first load sends no filter and no "nocity" flag.
		sendData = new JSONObject();
		request();
	}

	/**
	 * Request body reused across calls. selectOk puts filters in it, receiveDataSuccuess may add
	 * "nocity", and request overwrites from, limit, province and city each time. pullDownRefresh
	 * keeps the filters but removes "nocity".
	 */
	private JSONObject sendData;		

	/**
	 * Receives the feed reply from ThreadUtil. what == 1 means a reply arrived with its text under
	 * "data"; any other value is treated as a network failure.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// The loading state is cleared before the reply is examined. Failures therefore also
			// end the spinner and footer, and the next pull or bottom scroll can load again.
			isrefreashing = false;
			
			mPullScrollView.onPullDownRefreshComplete();
			loading_footer.setVisibility(View.GONE);
			if(pb.isShown()){
				pb.setVisibility(View.GONE);
			}
			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				JSONObject jo;
				try {
					jo = new JSONObject(bundle.getString("data"));
					int error = jo.getInt("error");
					if (error == ActionErrorCode.NO_ERROR) {
						receiveDataSuccuess(jo);
					}else if(error == ActionErrorCode.OTHER_DEVICE_LOGIN){
						// A login from another device shows MainActivity's conflict dialog instead
						// of a prompt.
						MainActivity.showConflictDialog(getActivity());
					}
					else {
						// Other codes show the prompt text that PropertiesUtils maps to the code.
						Tool.ShowMessage(context,
								PropertiesUtils.getPrompt(error));
					}
				} catch (Exception e) {
					// A reply that can't be parsed is only logged; nothing is shown to the user.
					e.printStackTrace();
				}
			} else {
				Tool.ShowMessage(context, "网络不太好哦，请检查~");
			}
		}
	};
	
	/**
	 * Uses the same reply format as handler, but for banner data. It doesn't touch the loading
	 * state and, unlike handler, reports parse failures.
	 */
	private Handler bannerHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				JSONObject jo;
				try {
					jo = new JSONObject(bundle.getString("data"));
					int error = jo.getInt("error");
					if (error == ActionErrorCode.NO_ERROR) {
						receiveBannerSuccuess(jo);
					} else {
						Tool.ShowMessage(context,
								PropertiesUtils.getPrompt(error));
					}
				} catch (Exception e) {
					e.printStackTrace();
					Tool.ShowMessage(context, "抱歉，返回数据处理异常");
				}
			} else {
				Tool.ShowMessage(context, "网络不太好哦，请检查~");
			}
		}
	};

	/**
	 * Null means nothing has loaded since the last reset; the next non-empty reply creates the
	 * list and clears both columns.
	 */
	private List<Product> infoList;		//主页显示数据项列表

	/**
	 * Set by every non-empty reply and cleared when a later reply is empty. While it is false,
	 * onBottom stops requesting until a refresh.
	 */
	boolean canloading = false;			//是否能够加载更多数据
	/**
	 * Makes the first positive province value after a reset replace from instead of adding to it.
	 */
	boolean firstProvince = true;		//获取市内时间，第一次
	/**
	 * 接收到返回数据
	 */
	protected void receiveDataSuccuess(JSONObject jo) throws JSONException {
		// Here count is the reply's item count, not the page-size constant; the method uses only
		// this local value.
		int count = jo.getInt("count");

		// A zero count with infoList null means the first page is empty, so the error panel is
		// shown. With a list already held, it only means there are no more items.
		if (count != 0) {
			canloading = true ;
			if (!mPullScrollView.isShown()) {
				mPullScrollView.setVisibility(View.VISIBLE);
				layout_error.setVisibility(View.GONE);
			}

			if (infoList == null) {
				infoList = new ArrayList<Product>();

				// The columns are cleared only when the new list's first reply arrives, so a
				// refresh keeps showing the old items until then.
				if (layout01 != null && layout02 != null) {
					layout01.removeAllViews();
					layout02.removeAllViews();
				}
			}

			JSONArray details = jo.getJSONArray("searchlist");
			// Every key read here must exist in the item and its nested user object. A missing key
			// throws JSONException up to handler, which only logs it; items parsed before it stay
			// in the list.
			for (int i = 0; i < details.length(); i++) {
				JSONObject detail = details.getJSONObject(i);
				Product pro = new Product();
				pro.setProudctId(detail.getInt("id"));
				pro.setDesc(detail.getString("comment"));
				pro.setPrice(detail.getInt("price"));
				pro.setSkill(detail.getString("skill"));
				pro.setStartTime(detail.getLong("startTime"));
				pro.setEndTime(detail.getLong("endTime"));
				pro.setArea(detail.getString("parea"));
				pro.setBuyer_count(detail.getInt("hot"));

				JSONObject userJo = detail.getJSONObject("user");
				MyUser user = new MyUser();
				user.setUserId(userJo.getInt("id"));
				user.setNickName(userJo.getString("nickname"));
				user.setAvatar(userJo.getString("avatarMedium"));
				user.setSex(userJo.getString("sex"));
				// Age in full years: one less while this year's birthday is still to come.
				Date date = new Date(userJo.getLong("birthday"));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
				int year = Integer.parseInt(sdf.format(date));
				Calendar calendar = Calendar.getInstance();
				int nowyear = calendar.get(Calendar.YEAR);
				int age = nowyear - year;
				if (TimeUtil.beforeBirthday(date)) age--;
				user.setAge(age);
				pro.setUser(user);
				infoList.add(pro);
			}

			// Example: after a refresh, a reply with count 10 and province 0 moves from 0 to 10.
			// With province 4 instead, "nocity" is put into sendData and from becomes 4; a later
			// reply with province 6 takes it to 10.
			int province = jo.getInt("province");
			if (province > 0) {
				sendData.put("nocity", "1");
				if(firstProvince){
					from = province;
					firstProvince = false;
				}else{
					from += province;
				}
			}else{
				from += count;
			}

			waterfall();
		} else {
			if (infoList == null) {
				// Only when nothing has loaded does the list give way to the error panel.
				if (!layout_error.isShown()) {
					mPullScrollView.setVisibility(View.GONE);
					layout_error.setVisibility(View.VISIBLE);
				}
				Button btn_refresh = (Button) layout_error
						.findViewById(R.id.btn_refresh);

				// The refresh button is hidden and the "not found" text is set only if the button
				// is currently shown; otherwise the panel keeps its earlier text.
				if (btn_refresh.isShown()) {
					btn_refresh.setVisibility(View.GONE);
					((TextView) layout_error.findViewById(R.id.tv_errorpromption))
							.setText(getString(R.string.notfoundcontent));
				}
			}
			else {
				canloading = false;													//没有更多数据加载	
		}
		}
		// Runs after every feed reply with error code 0, first page or later, empty or not, so the
		// banner is fetched again each time.
		requestBanner();

	}
	
	/**
	 * 接收到轮滚数据
	 */
	protected void receiveBannerSuccuess(JSONObject jo) throws JSONException {
			int count = jo.getInt("count");
			if (count != 0) {

				List<Banner> contents = new ArrayList<Banner>();
				JSONArray banners = jo.getJSONArray("banners");

				for (int i = 0; i < banners.length(); i++) {
					// Inside this loop banner is the local Banner; after the loop the name again
					// means the FrameLayout field.
					Banner banner = new Banner();
					JSONObject object = banners.getJSONObject(i);

					banner.setUrl(object.getString("image"));

					banner.setAction(object.getString("action"));

					contents.add(banner);
				}

				banner.setVisibility(View.VISIBLE);
				this.mPager = (BannerViewPager) banner.findViewById(R.id.pager
						);

				// A new adapter is built on every banner reply and sized with the frame's current
				// height.
				this.mAdapter = new TestFragmentAdapter(getFragmentManager(),
						contents, banner.getHeight());

				this.mPager.setAdapter(mAdapter);
				// The pager is given twice the reply's count.
				this.mPager.setCount(count * 2);

				this.mPager.startScroll();
			} else
				banner.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		// onPause, onStop and onDestroy stop the rotation. onResume restarts it only if it isn't
		// already running, and onDestroyView tears it down.
		if (this.mPager != null) {
			this.mPager.stopScroll();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (this.mPager != null && !this.mPager.isScrolling()) {
			this.mPager.startScroll();
		}
		super.onResume();
	}

	@Override
	public void onStop() {
		if (this.mPager != null) {
			this.mPager.stopScroll();
		}
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (this.mPager != null) {
			this.mPager.destoryScroll();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			try {
				selectOk();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case R.id.ib_bidding:
			publish();
			break;
		case R.id.ib_pull_down:
		case R.id.ll_filter:
			// The popup and the buttons flip together. While the popup shows, the arrow and OK are
			// visible and the publish button is hidden; selectOk restores the closed state.
			if (fpw.isShowing()) {
				fpw.dismiss();

				ib_pull_down.setVisibility(View.GONE);
				btn_ok.setVisibility(View.GONE);
				ib_bidding.setVisibility(View.VISIBLE);

			} else {
				fpw.showPopupWindow(v);

				ib_pull_down.setVisibility(View.VISIBLE);
				ib_bidding.setVisibility(View.GONE);
				btn_ok.setVisibility(View.VISIBLE);
			}
			break;
		}

	}
	
	/**
	 * 发布我的时间
	 */
	private void publish(){
		// canPublish is static on MainActivity. Once myInfoHandler finds a complete profile it is
		// set, and later taps go straight to the publishing screen.
		if (MainActivity.canPublish) {
			Intent intent = new Intent(context, PublishMytimeActivity.class);
			startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.tran_in,
					R.anim.tran_out);
		} else {
			// Local empty body; the sendData field is left untouched.
			JSONObject sendData = new JSONObject();
			new Thread(new ThreadUtil(myInfoHandler, sendData,
					ThreadUtil.REQUSERINFO)).start();
		}
	}
	
	/**
	 * Handles the profile reply for publish. A profile lacking a home city or an avatar opens a
	 * dialog instead. A complete one sets canPublish and calls publish again, which then opens the
	 * screen.
	 */
	private Handler myInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				JSONObject jo;
				try {
					jo = new JSONObject(bundle.getString("data"));
					// An error reply carries no profile: it is reported as the feed's replies are.
					int error = jo.getInt("error");
					if (error == ActionErrorCode.OTHER_DEVICE_LOGIN) {
						MainActivity.showConflictDialog(getActivity());
						return;
					} else if (error != ActionErrorCode.NO_ERROR) {
						Tool.ShowMessage(context, PropertiesUtils.getPrompt(error));
						return;
					}
					// getString requires these keys to exist; a missing one goes to the catch
					// below.
					String homeCity = jo.getString("homeCity");
					String avatar = jo.getString("avatarMedium");
					String nickName = jo.getString("nickname");
					if (homeCity.isEmpty() || avatar.isEmpty()) {
						AlterDialog.showDialog(context, 1,
								nickName);
					} else {
						MainActivity.canPublish = true;
						publish();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// After the message, a parse failure also closes the hosting activity.
					Tool.ShowMessage(context, "抱歉，返回数据处理异常");
					((Activity) context).finish();
				}
			} else {
				Tool.ShowMessage(context, "网络不太好哦，请检查~");
			}
		}
	};

	/**
	 * Rebuilds the filter body from filterMap and reloads from the first page. Value 0 in a
	 * category adds no key, leaving that category unfiltered. Example: the map {1=2, 0=1} puts
	 * price "1" and sex "1", sets the first label to Constant.price[2] and the second to
	 * Constant.sex[1], and blanks the third.
	 */
	private void selectOk() throws JSONException {
		sendData = new JSONObject();
		/* 条件显示 */
		fpw.dismiss();

		int i = 0;
		Iterator<Map.Entry<Integer, Integer>> iter = filterMap.entrySet()
				.iterator();

		while (iter.hasNext()) {
			String str = "";
			Map.Entry<Integer, Integer> entry = iter.next();
			int key = entry.getKey();
			int value = entry.getValue();
			// Values map to codes as follows: sex 1 gives "1" and 2 gives "0"; price 1 to 3 gives
			// "0" to "2"; skill 1 to 4 each sets one flag key (play, sport, talent, job) to "1". A
			// key outside 0 to 2 leaves str empty, so its label is blank.
			switch (key) {
			case 0: // 性别
				str = Constant.sex[value];
				if (value == 0) {
				} else if (value == 1) {
					sendData.put("sex", "1");
				} else if (value == 2) {
					sendData.put("sex", "0");
				}
				break;
			case 1: // 价格
				str = Constant.price[value];
				if(value == 1){
					sendData.put("price", "0");
				}else if(value == 2){
					sendData.put("price", "1");
				}else if(value == 3){
					sendData.put("price", "2");
				}
				break;
			case 2: // 技能
				str = Constant.selectskill[value];
				if(value == 1){
					sendData.put("play", "1");
				}else if(value == 2){
					sendData.put("sport", "1");
				}else if(value == 3){
					sendData.put("talent", "1");
				}else if(value == 4){
					sendData.put("job", "1");
				}
				break;
			}
			if (i < 3) {
				tv_conditions[i].setText(str);
				i++;
			}
		}
		for (int j = i; j < 3; j++) {
			tv_conditions[j].setText("");
		}
		// pullDownRefresh keeps sendData, so the new filters go with the first-page request.
		pullDownRefresh();
		btn_ok.setVisibility(View.GONE);
		ib_pull_down.setVisibility(View.GONE);
		ib_bidding.setVisibility(View.VISIBLE);

	}

	/**
	 * 请求数据
	 */
	private void request() {
		if (NetworkUtil.isNetworkAvailable(context)) {
			// The pull animation starts only when no load is running and pb isn't showing. The
			// flag is set right away because the pull listener above starts a load only while it
			// is false.
			if (isrefreashing == false && pb.isShown() == false) {
				mPullScrollView.doPullRefreshing(true, 0);
				isrefreashing = true;
			}
			try {
				// Values are sent as strings. limit is fixed at 10 whatever count is.
				sendData.put("from", from + "");
				sendData.put("limit", "10");
				
				Log.d("from", from + "");
				Log.d("limit", "10");
				/* 当前所在城市 */
				if (MyApplication.int_province != -1
						&& MyApplication.int_city != -1) {
					sendData.put("province", MyApplication.int_province + "");
					sendData.put("city", MyApplication.int_city + "");
				} else {
					sendData.put("province", "10");
					sendData.put("city", "0");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Tool.ShowMessage(context, "请求数据异常");
			}
			// The reply arrives at handler. The thread starts even if a put above failed, sending
			// whatever the body held.
			new Thread(new ThreadUtil(handler, sendData, ThreadUtil.REQHOMEDATA))
					.start();

		} else {
			// Without a network, the list is hidden and the error panel with its refresh button is
			// shown.
			if (!layout_error.isShown()) {
				mPullScrollView.setVisibility(View.GONE);
				layout_error.setVisibility(View.VISIBLE);
			}
			Button btn_refresh = (Button) layout_error
					.findViewById(R.id.btn_refresh);
			if (!btn_refresh.isShown()) {
				btn_refresh.setVisibility(View.VISIBLE);
			}

			btn_refresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A failed attempt from onBottom leaves the flag set, so it is cleared first.
					// With it clear, request starts the pull animation and marks the new load.
					isrefreashing = false;
					request();
				}
			});
			((TextView) layout_error.findViewById(R.id.tv_errorpromption))
					.setText(getString(R.string.nouserful_network));
		}
	}
	
	/**
	 * 请求广告栏数据
	 */
	private void requestBanner() {
		// Separate from sendData: it carries only location and sex, with no filters or offset.
		JSONObject banner = new JSONObject();
		try {
			if (MyApplication.int_province != -1
					&& MyApplication.int_city != -1) {
				banner.put("province", MyApplication.int_province + "");
				banner.put("city", MyApplication.int_city + "");
			} else {
				banner.put("province", "10");
				banner.put("city", "0");
			}
			// 性别
			if (sp.getString("sex", "male").equals("male")) {
				banner.put("sex", "1");
			} else {
				banner.put("sex", "0");
			}

			new Thread(new ThreadUtil(bannerHandler, banner,
					ThreadUtil.REQBANNER)).start();

		} catch (Exception e) {
			e.printStackTrace();
			Tool.ShowMessage(context, "请求数据异常");
		}
	}

	/**
	 *	瀑布流
	 */
	private void waterfall() {

		// 估算目前所加载的View数量
		if (infoList.size() > max) {
			// Once more than 60 items are held, the oldest 30 (count * 6) are dropped. Each column
			// loses 15 views (3 * count), so the list indexes still match the views on screen, and
			// the page below is counted from the views that stay.
			for (int i = 0; i < count * 6; i++) {
				infoList.remove(0);
			}
			Tool.ShowMessage(context, "infoList.size:" + infoList.size());
			if (layout01 != null && layout02 != null) {
				try {
					Log.d("infoList", "" + infoList.size());
					layout01.removeViews(0, 3 * count);
					layout02.removeViews(0, 3 * count);

				} catch (NullPointerException e) {

				}
			}
		}
		// A batch continues where the shown items end: first the rest of a page that the last
		// batch left part-shown, or else the next page.
		current_page = (layout01.getChildCount() + layout02.getChildCount()) / count;
		// Example: a reply grows the list to 20 while 10 views are shown, so the page is 10 / 5 =
		// 2 and addItem(2, 5) adds items 10 to 14.
		addItem(current_page, count);
	}

	/**
	 * Flips after each item so that items alternate between the columns. It is kept across batches
	 * and reset by pullDownRefresh.
	 */
	private int y = 0; // 下一条目放入的列：0为第一列，1为第二列
	
	/**
	 * 添加条目到瀑布流
	 * @param pro 条目数据
	 * @param j 列索引
	 * @param i 条目索引
	 */
	public void addItemToLayout(final Product pro, final int j, final int i) {

		final LinearLayout ll_warterfall_item = getWaterfall_item(pro);

		if (j == 0) {
			layout01.addView(ll_warterfall_item);
		} else if (j == 1) {
			layout02.addView(ll_warterfall_item);
		}

		// The listener captures pro, so a tap opens the page for that item's user id and product
		// id.
		ll_warterfall_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,UserInterfaceActivity.class);
				intent.putExtra("userid", pro.getUser().getUserId());
				intent.putExtra("productid", pro.getProudctId());
				startActivity(intent);
				((Activity) context).overridePendingTransition(
						R.anim.tran_in, R.anim.tran_out);
			}
		});
	}

	/**
	 * 获得显示布局
	 */
	private LinearLayout getWaterfall_item(final Product pro) {

		final LinearLayout ll_warterfall_item = (LinearLayout) LayoutInflater
				.from(context).inflate(R.layout.waterfall_item, null, false);
		TextView tv_nickName = (TextView) ll_warterfall_item
				.findViewById(R.id.tv_wfitem_nickname);
		ImageView iv_sex = (ImageView) ll_warterfall_item
				.findViewById(R.id.iv_wfitem_sex);
		TextView tv_age = (TextView) ll_warterfall_item
				.findViewById(R.id.tv_wfitem_age);
		ImageView iv_hot = (ImageView) ll_warterfall_item
				.findViewById(R.id.iv_hot);
		TextView tv_sign = (TextView) ll_warterfall_item
				.findViewById(R.id.tv_wfitem_description);
		TextView tv_skill = (TextView) ll_warterfall_item
				.findViewById(R.id.tv_wfitem_skill);
		TextView tv_price = (TextView) ll_warterfall_item
				.findViewById(R.id.tv_price);
		TextView tv_totaltime = (TextView) ll_warterfall_item
				.findViewById(R.id.tv_totaltime);
		ImageView iv_wfitem_photo = (ImageView) ll_warterfall_item
				.findViewById(R.id.iv_wfitem_photo);

		// The photo box takes its width from layout01's width and its height from layout02's
		// width.
		FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) iv_wfitem_photo
				.getLayoutParams();
		lp.width = layout01.getWidth();
		lp.height = layout02.getWidth();

		MyUser user = pro.getUser();
		tv_nickName.setText(user.getNickName());
		if (user.getSex().equals("female")) {
			iv_sex.setBackgroundResource(R.drawable.female);
		} else {
			iv_sex.setBackgroundResource(R.drawable.male);
		}
		tv_age.setText(user.getAge() + "");

		if (pro.getBuyer_count() >= 1) {
			iv_hot.setVisibility(View.VISIBLE);
		}

		// 技能编码：百位为类别，其余为类别内序号
		String[] array = pro.getSkill().split(",");
		StringBuilder sb = new StringBuilder();
		int x, y;

		// Example: "203,105" shows Constant.skill[2][3] and Constant.skill[1][5] joined by a
		// comma. The deleteCharAt after the loop drops the last trailing comma.
		for (int i = 0; i < array.length; i++) {
			int p = Integer.parseInt(array[i]);
			x = p / 100;
			y = p % 100;
			sb.append(Constant.skill[x][y]).append(",");
		}
		sb.deleteCharAt(sb.length() - 1);
		tv_skill.setText(sb.toString());
		tv_sign.setText(pro.getDesc());
		tv_price.setText(pro.getPrice() + "元");

		// Only the clock times reach Tool.interval, so the days of the start and end are dropped.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		long startTime = pro.getStartTime();
		long endTime = pro.getEndTime();
		Date d1 = new Date(startTime);
		Date d2 = new Date(endTime);
		String timeSpan = Tool
				.interval(sdf.format(d1), sdf.format(d2));
		tv_totaltime.setText(" " + timeSpan + "小时");
		String imagePath = user.getAvatar();
		// Backslashes in the stored path become forward slashes before the image loads, with
		// home__default passed as the default drawable.
		imagePath = imagePath.replace("\\", "/");
		
		ImageManager2
		.from(context)
		.displayImage(
				iv_wfitem_photo,
				imagePath,
				R.drawable.home__default);
		return ll_warterfall_item;
	}

	@Override
	public void onTop() {

	}

	/**
	 * 滚动到底部方法，用于异步完成加载数据
	 */
	@Override
	public void onBottom() {
		// After a refresh that got no answer there is no list until the next one succeeds.
		if (!isrefreashing && infoList != null) {
			// Example with a 10-item list: at page 0, (0+1) * 5 = 5 < 10, so page 1 (items 5 to 9)
			// is shown from memory. At page 1, 10 >= 10, so the next server page is requested if
			// canloading is set.
			if ((current_page + 1) * count >= infoList.size()) {
				if(canloading){
					isrefreashing = true;
					// handler hides the footer again when the reply arrives.
					loading_footer.setVisibility(View.VISIBLE);
					request();
				}
				// Also returns when canloading is false, so nothing more is shown until a refresh.
				return;
			}
			addItem(++current_page, count);
		}
	}

	/**
	 * @param current_page
	 *            当前页
	 * @param count
	 *            添加条数
	 */
	private void addItem(int current_page, int count) {

		int size;// 整个显示界面显示条目
		// A null list, after a reset and before the reply, adds nothing.
		if (infoList == null) {
			return;
		}
		// size is the smaller of the list size and (page+1) * count. Example: page 2 with 13 items
		// held gives size 13, so items 10 to 12 are added.
		if (infoList.size() <= (current_page + 1) * count) {
			size = infoList.size();
		} else {
			size = (current_page + 1) * count;
		}
		// Items already shown, on a page that an earlier batch left part-shown, are not added again.
		for (int x = Math.max(current_page * count, layout01.getChildCount() + layout02.getChildCount()); x < size; x++) {

			addItemToLayout(infoList.get(x), y, x);
			y++;
			if (y >= 2) {
				y = 0;
			}
		}
	}

	/**
	 * 下拉刷新数据
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		/**
		 * No background work is done; the task only moves pullDownRefresh to onPostExecute on the
		 * UI thread.
		 */
		@Override
		protected String[] doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			pullDownRefresh();
			super.onPostExecute(result);
		}
	}

	/**
	 * Resets paging to the first server page. The old views stay until the reply arrives, when the
	 * null infoList makes receiveDataSuccuess clear them. Filters in sendData are kept; only
	 * "nocity" is dropped. selectOk calls this as well.
	 */
	public void pullDownRefresh() {
		from = 0;
		current_page = 0;
		infoList = null;
		y = 0;
		firstProvince = true;
		sendData.remove("nocity");
		request();
	}

	@Override
	public void onScroll() {

	}
	
	@Override
	public void onDestroy() {
		if (this.mPager != null) {
			this.mPager.stopScroll();
		}
		super.onDestroy();
	}

}
