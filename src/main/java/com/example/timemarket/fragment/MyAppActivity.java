/*
 * Shows the signed-in user's profile screen: it fetches user info on a background thread, fills a
 * header with nickname, age, city, sex and avatar, and opens other screens or logs out from a
 * menu. requestData starts a ThreadUtil request, and its reply reaches handler on the main thread,
 * which passes the parsed JSON to receiveDataSuccuess. That method also writes sex and alipay to
 * the "myinfo" preferences, sets the MyApplication nickname and avatar statics, and decides
 * MainActivity.canPublish. Logging out asks for confirmation and then sends a request whose reply
 * goes to exithandler, which then clears the local login whatever the server answered.
 */
package com.example.timemarket.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fiker.lib.iphoneDialog.iphoneDialogBuilder;

import com.avos.avoscloud.AVInstallation;
import com.easemob.chat.EMChatManager;
import com.easemob.util.EMLog;
import com.example.timemarket.R;
import com.example.timemarket.activity.AboutActivity;
import com.example.timemarket.activity.FeedbackActivity;
import com.example.timemarket.activity.LoginActivity;
import com.example.timemarket.activity.MainActivity;
import com.example.timemarket.activity.MyHomepageActivity;
import com.example.timemarket.activity.MyWalletActivity;
import com.example.timemarket.activity.ShareSofewareActivity;
import com.example.timemarket.common.DensityUtil;
import com.example.timemarket.common.ImageManager2;
import com.example.timemarket.common.NetworkUtil;
import com.example.timemarket.common.TimeUtil;
import com.example.timemarket.common.Tool;
import com.example.timemarket.constant.ActionErrorCode;
import com.example.timemarket.constant.MyApplication;
import com.example.timemarket.threads.ThreadUtil;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint rule against fragments with argument constructors is silenced; the system recreates
 * fragments only through the empty constructor, and onAttach fills context in that case.
 */
@SuppressLint("ValidFragment")
public class MyAppActivity extends Fragment implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener {
	private RelativeLayout rl_userinterface, rl_mywallet, rl_about,
			rl_sharesoftware, rl_feedback, rl_exit;
	private LinearLayout ll_top;
	private Context context;
	private static final String TAG = "MyAppActivity";
	/**
	 * The last profile JSON from the server; it stays null until the first successful reply, which
	 * myhomepage checks before opening the home page.
	 */
	JSONObject data;
	private int age;

	/**
	 * Used on system recreation; context is then supplied by onAttach.
	 */
	public MyAppActivity() {
	}

	/**
	 * Assigned in onCreateView; requestData and handler dereference it, so neither may run before
	 * the view exists.
	 */
	private SwipeRefreshLayout mSwipeLayout;

	/**
	 * Every use of context assumes it was set here, or in onAttach when the system recreates the
	 * fragment. The transition calls also cast it to Activity, so it must be an Activity.
	 */
	public MyAppActivity(Context context) {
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
		// onActivityCreated runs after onCreateView, so mSwipeLayout is already set when
		// requestData uses it.
		initData();
		requestData();
	}

	private void initData() {

	}

	public void requestData() {
		// When offline no thread starts, and the spinner is forced off so that a pull-to-refresh
		// does not keep spinning.
		if (NetworkUtil.isNetworkAvailable(context)) {
			try {
				JSONObject sendData = new JSONObject();
				// The empty JSON body goes out as the user-info request, and the result is posted
				// to handler on the main thread.
				new Thread(new ThreadUtil(handler, sendData, ThreadUtil.REQUSERINFO)).start();
				// A pull-triggered refresh already shows the spinner; only a programmatic call
				// needs to turn it on.
				if (!mSwipeLayout.isRefreshing()) {
					mSwipeLayout.setRefreshing(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Tool.ShowMessage(context, "请求数据过程中有异常");
			}
		} else {
			Tool.ShowMessage(context, "没有可用网络");
			mSwipeLayout.setRefreshing(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.myapp, container, false);
		// 个人信息；我的钱包；关于；分享软件；意见反馈；退出登录
		rl_userinterface = (RelativeLayout) view
				.findViewById(R.id.rl_userinterface);
		rl_mywallet = (RelativeLayout) view.findViewById(R.id.rl_mywallet);
		rl_exit = (RelativeLayout) view.findViewById(R.id.rl_exit);
		rl_about = (RelativeLayout) view.findViewById(R.id.rl_about);
		rl_sharesoftware = (RelativeLayout) view
				.findViewById(R.id.rl_sharesoftware);
		rl_feedback = (RelativeLayout) view.findViewById(R.id.rl_feedback);
		ll_top = (LinearLayout) view.findViewById(R.id.ll_top);

		rl_userinterface.setOnClickListener(this);
		rl_mywallet.setOnClickListener(this);
		rl_exit.setOnClickListener(this);
		rl_about.setOnClickListener(this);
		rl_sharesoftware.setOnClickListener(this);
		rl_feedback.setOnClickListener(this);

		// 启动下拉刷新
		mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_swipe_ly);
		mSwipeLayout.setOnRefreshListener(this); // 增加刷新事件
		mSwipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		return view;
	}

	protected void receiveDataSuccuess() throws JSONException {
		// The header views are looked up inside ll_top on each successful reply rather than
		// cached.
		ImageView iv_headpic = (ImageView) ll_top.findViewById(R.id.iv_headpic);
		TextView tv_nickName = (TextView) ll_top
				.findViewById(R.id.tv_title_nickname);
		TextView tv_age = (TextView) ll_top.findViewById(R.id.tv_age);
		ImageView iv_sex = (ImageView) ll_top.findViewById(R.id.iv_sex);
		TextView tv_city = (TextView) ll_top.findViewById(R.id.tv_city2);

		// 请求数据成功接受结果
		String nickName = data.getString("nickname");
		tv_nickName.setText(nickName);
		// birthday is epoch milliseconds. Age is in full years: a birthday in Dec 1990 read in
		// Jan 2015 gives 24.
		Date date = new Date(data.getLong("birthday"));
		// The year is read in the default time zone, the same zone Calendar uses for the current
		// year.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
		int year = Integer.parseInt(sdf.format(date));
		int nowyear = Calendar.getInstance().get(Calendar.YEAR);// 获得年
		Log.d("year", "nowyear=" + nowyear + "year=" + year);
		age = nowyear - year;
		// The year difference alone is one too high until this year's birthday has passed; the
		// decrement applies when TimeUtil.beforeBirthday returns true.
		if (TimeUtil.beforeBirthday(date)) age--;
		tv_age.setText(age + "岁");

		String homeCity = data.getString("homeCity");
		tv_city.setText(homeCity);
		String sex = data.getString("sex");
		// Any value other than "male", an empty string included, shows the female icon.
		if (sex.equals("male")) {
			iv_sex.setBackgroundResource(R.drawable.myapp_male);
		} else {
			iv_sex.setBackgroundResource(R.drawable.myapp_female);
		}
		save("sex", sex);

		String avatar = data.getString("avatarMedium");
		// 82dp is converted to pixels and used as both the width and height for loading the
		// avatar.
		int width = DensityUtil.dip2px(context, 82F);
		ImageManager2.from(context).displayImage(iv_headpic, avatar,
				R.drawable.myheadpic_default, width, width);

		// These statics carry the nickname and avatar to other parts of the app.
		MyApplication.currentUserHeadpic = avatar;
		MyApplication.currentUserNick = nickName;
		// This pushes the nickname to the chat server; a failure is only logged and does not stop
		// the rest of the update.
		boolean updatenick = EMChatManager.getInstance().updateCurrentUserNick(
				MyApplication.currentUserNick);
		if (!updatenick) {
			EMLog.e("LoginActivity", "update current user nick fail");
		}
		String alipay = data.getString("alipay");
		save("alipayAccount", alipay);
		// 所在地和头像都已填写才允许发布
		if (homeCity.isEmpty() || avatar.isEmpty()) {
			MainActivity.canPublish = false;

		} else {
			MainActivity.canPublish = true;
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The spinner stops first, whether the reply succeeded or failed.
			mSwipeLayout.setRefreshing(false);
			Bundle bundle = msg.getData();
			// A what of 1 means a reply arrived; its "data" string is parsed, and parse errors are
			// only printed.
			if (msg.what == 1) {
				try {
					data = new JSONObject(bundle.getString("data"));
					receiveDataSuccuess();// 请求数据成功接受结果
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Tool.ShowMessage(context, "网络不太好哦，请检查~");
			}
		}
	};

	protected void receiveExitDataSuccuess(JSONObject jo) throws JSONException {
		// This signs out of the application state, then marks the push installation invalid and
		// saves that in the background.
		MyApplication.getInstance().logout();
		AVInstallation avInstallation = AVInstallation.getCurrentInstallation();
		avInstallation.put("valid", false);
		avInstallation.saveInBackground();
	}

	/**
	 * Signs out locally: it stops the push service, removes the token from the "login"
	 * preferences, opens the login screen and finishes the main activity.
	 */
	private void noNetExit() {
		context.stopService(new Intent("com.avos.avoscloud.PushService")
				.setPackage(context.getPackageName()));
		SharedPreferences sp = context.getSharedPreferences("login",
				Context.MODE_PRIVATE);
		sp.edit().remove("token").commit();
		Intent intent = new Intent(context, LoginActivity.class);
		startActivity(intent);
		// The static MainActivity.instance must still reference a live activity at this point.
		MainActivity.instance.finish();
		((Activity) context).overridePendingTransition(R.anim.alpha_in,
				R.anim.alpha_out);
	};

	// 从服务器登出的状态消息
	private Handler exithandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				try {
					JSONObject jo = new JSONObject(bundle.getString("data"));
					int error = jo.getInt("error");
					// Server-side logout cleanup runs only for a reply with what of 1 and no error
					// code.
					if (error == ActionErrorCode.NO_ERROR) {
						receiveExitDataSuccuess(jo);// 登出成功处理结果
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// This line runs for every message, so the local sign-out happens even when the
			// request or the server failed.
			noNetExit();
		}
	};

	private void save(String key, String value) {
		// commit writes synchronously, so a value read back right after save already reflects it.
		SharedPreferences sp = context.getSharedPreferences("myinfo",
				Context.MODE_PRIVATE);
		sp.edit().putString(key, value).commit();
	}

	@Override
	public void onClick(View v) {
		// The rows are dispatched by view id; each screen except the home page opens with the same
		// slide transition.
		switch (v.getId()) {
		case R.id.rl_userinterface:
			myhomepage();
			break;
		case R.id.rl_mywallet:
			Intent intent = new Intent(context, MyWalletActivity.class);
			startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.tran_in,
					R.anim.tran_out);
			break;
		case R.id.rl_about:
			intent = new Intent(context, AboutActivity.class);
			startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.tran_in,
					R.anim.tran_out);
			break;
		case R.id.rl_sharesoftware:
			intent = new Intent(context, ShareSofewareActivity.class);
			startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.tran_in,
					R.anim.tran_out);
			break;
		case R.id.rl_feedback:
			intent = new Intent(context, FeedbackActivity.class);
			startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.tran_in,
					R.anim.tran_out);
			break;
		case R.id.rl_exit:
			exit();
			break;

		default:
			break;
		}

	}

	private void myhomepage() {
		// The home page receives the loaded profile as a string extra, so it cannot open before a
		// successful fetch or while offline.
		if (data == null || !NetworkUtil.isNetworkAvailable(context)) {
			Tool.ShowMessage(context, "网络不给力哦，请检查~");
			return;
		}
		Intent intent = new Intent(context, MyHomepageActivity.class);
		intent.putExtra("data", data.toString());
		startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.tran_in,
				R.anim.tran_out);
	}

	// 退出登录
	public void exit() {

		// Nothing is sent until the user confirms; Cancel only dismisses the dialog.
		new iphoneDialogBuilder(context)
				.setTitle(getString(R.string.logout_title))
				.setMessage(getString(R.string.logout))
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 去服务器登出，成功时注销当前用户
						// 无论结果如何，都清除本地登录信息
						try {
							JSONObject sendData = new JSONObject();
							// The body carries a single logout flag, and the reply is routed to
							// exithandler.
							sendData.put("logout", "1");
							new Thread(new ThreadUtil(exithandler, sendData, ThreadUtil.LOGOUT))
									.start();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	public void onRefresh() {
		// A pull has already shown the spinner, so requestData only starts the fetch, or clears
		// the spinner when offline.
		requestData();
	}

}
