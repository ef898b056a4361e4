/*
 * Main screen that holds four tab fragments in a ViewPager and keeps them in sync with a bar of
 * tab buttons and icons. A tab click jumps the pager, and a page change marks the matching tab and
 * icon as selected. The message tab is refreshed whenever it comes into view. Extras on the
 * starting intent or a new intent jump to the time tab or the profile tab and refresh it. The
 * static instance and showConflictDialog let any screen show a single account-conflict dialog,
 * which clears the saved token, logs out and returns to login.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.fiker.lib.iphoneDialog.iphoneDialogBuilder;

import com.easemob.chat.EMChatManager;
import com.example.timemarket.R;
import com.example.timemarket.constant.MyApplication;
import com.example.timemarket.fragment.HomeActivity;
import com.example.timemarket.fragment.MessageActivity;
import com.example.timemarket.fragment.MyAppActivity;
import com.example.timemarket.fragment.MyTimeActivity;

/**
 * 主界面：首页、我的时间、消息、我 四个标签页
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

	// 所在地和头像都已填写才允许发布
	public static boolean canPublish;
	/**
	 * Set in onCreate. logoutLocal finishes it from whichever activity showed the dialog.
	 */
	public static MainActivity instance;
	// 帐号在别处登录的提示框，同一时间只显示一个
	private static AlertDialog conflictDialog;

	private ViewPager tabpager;
	private View[] tabs;
	private View[] icons;
	private TextView unreadLabel;
	private HomeActivity homeFragment;
	private MyTimeActivity myTimeFragment;
	private MessageActivity messageFragment;
	private MyAppActivity myAppFragment;
	private Fragment[] fragments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 各标签页只有通过带Context的构造方法才能拿到context，所以不恢复旧的Fragment
		super.onCreate(null);
		setContentView(R.layout.bottom);
		instance = this;
		initViews();
		readExtras(getIntent());
	}

	private void initViews() {
		homeFragment = new HomeActivity(this);
		myTimeFragment = new MyTimeActivity(this);
		messageFragment = new MessageActivity(this);
		myAppFragment = new MyAppActivity(this);
		// This order fixes the tab indexes: 0 home, 1 my time, 2 messages, 3 me. The tabs and
		// icons arrays below must follow the same order.
		fragments = new Fragment[] { homeFragment, myTimeFragment, messageFragment, myAppFragment };

		tabs = new View[] { findViewById(R.id.ll_home), findViewById(R.id.ll_time),
				findViewById(R.id.rl_message), findViewById(R.id.ll_myApp) };
		icons = new View[] { findViewById(R.id.iv_home), findViewById(R.id.iv_time),
				findViewById(R.id.iv_message), findViewById(R.id.iv_myApp) };
		unreadLabel = (TextView) findViewById(R.id.unread_msg_number);
		for (View tab : tabs) {
			tab.setOnClickListener(this);
		}

		tabpager = (ViewPager) findViewById(R.id.tabpager);
		tabpager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Returns the prebuilt fragments rather than new ones, so the fields above refer
				// to the pages on screen.
				return fragments[position];
			}

			@Override
			public int getCount() {
				return fragments.length;
			}
		});
		// 四个页面都保留，我的时间页的列表在切换后仍可刷新
		tabpager.setOffscreenPageLimit(3);
		tabpager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
				// Index 2 is the messages tab, which is refreshed on every visit.
				if (position == 2) {
					messageFragment.refresh();
				}
			}
		});
		// Marks the home tab so the bar matches the pager's first page before any page change.
		selectTab(0);
	}

	private void selectTab(int index) {
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setSelected(i == index);
			icons[i].setSelected(i == index);
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i] == v) {
				// false switches without a scroll animation. When the page actually changes,
				// onPageSelected updates the tab states.
				tabpager.setCurrentItem(i, false);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newer intent.
		setIntent(intent);
		readExtras(intent);
	}

	/**
	 * publish：发布成功后显示我的时间并刷新卖出列表；userinfoupdate：资料更新后显示并刷新"我"
	 */
	private void readExtras(Intent intent) {
		// If both flags are set, only publish is handled.
		if (intent.getBooleanExtra("publish", false)) {
			tabpager.setCurrentItem(1, false);
			// 页面还未创建时，它创建后会自己请求列表
			if (myTimeFragment.getView() != null) {
				myTimeFragment.setCurrentIndex(1);
			}
		} else if (intent.getBooleanExtra("userinfoupdate", false)) {
			tabpager.setCurrentItem(3, false);
			if (myAppFragment.getView() != null) {
				myAppFragment.requestData();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The unread count is recomputed on every resume, for example after returning from a chat
		// that reset its count.
		updateUnreadLabel();
	}

	/**
	 * 未读消息数
	 */
	public void updateUnreadLabel() {
		int count = EMChatManager.getInstance().getUnreadMsgsCount();
		if (count > 0) {
			unreadLabel.setText(String.valueOf(count));
			unreadLabel.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE hides the badge but keeps its space in the layout.
			unreadLabel.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 选择中标者的结果由我的时间页处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded to myTimeFragment whatever the request code.
		myTimeFragment.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 帐号在其他设备登录：提示后清除本地登录信息，回到登录界面
	 */
	public static void showConflictDialog(final Activity activity) {
		// A dialog still showing blocks a new one. conflictDialog is static, so this holds across
		// activities.
		if (conflictDialog != null && conflictDialog.isShowing()) {
			return;
		}
		conflictDialog = new iphoneDialogBuilder(activity)
				.setTitle("下线通知")
				.setMessage("您的帐号已在其他设备登录，请重新登录")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						conflictDialog = null;
						logoutLocal(activity);
					}
				}).create();
		// The dialog can't be cancelled, so the only way out is the button, which always logs out.
		conflictDialog.setCancelable(false);
		conflictDialog.show();
	}

	private static void logoutLocal(Activity activity) {
		// Stops the push service by action and package, then removes only the token, so
		// GuideActivity won't log in automatically on the next start.
		activity.stopService(new Intent("com.avos.avoscloud.PushService")
				.setPackage(activity.getPackageName()));
		SharedPreferences sp = activity.getSharedPreferences("login", Context.MODE_PRIVATE);
		sp.edit().remove("token").commit();
		MyApplication.getInstance().logout();
		activity.startActivity(new Intent(activity, LoginActivity.class));
		if (instance != null) {
			// The main screen is finished too when it exists, even if the dialog came from another
			// activity.
			instance.finish();
		}
		activity.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
	}
}
