/*
 * Entry screen with four swipeable guide images and register and login buttons, which also tries
 * an automatic login when a token is saved. autoLogin copies the saved token and user id into
 * LoginActivity's static fields and starts a ThreadUtil WELCOME request. The reply arrives in
 * handler, which opens the main screen only when the server's error code is NO_ERROR. With no
 * token, any other reply, or a parse failure, the guide stays on screen.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.example.timemarket.R;
import com.example.timemarket.constant.ActionErrorCode;
import com.example.timemarket.threads.ThreadUtil;

import org.json.JSONObject;

/**
 * 开始界面：已保存登录信息时自动进入主界面，否则展示引导页及注册、登录按钮
 */
public class GuideActivity extends Activity implements View.OnClickListener {

	private static final int[] pics = { R.drawable.lead1, R.drawable.lead2,
			R.drawable.lead3, R.drawable.lead4 };
	private ViewPager viewpager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		initViews();
		// The views are set up first, so the guide works while the login check is pending.
		autoLogin();
	}

	private void initViews() {
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		viewpager.setAdapter(new GuideAdapter());
		findViewById(R.id.btn_register1).setOnClickListener(this);
		findViewById(R.id.btn_login1).setOnClickListener(this);
	}

	/**
	 * 有保存的token时恢复登录信息，并向服务器确认
	 */
	private void autoLogin() {
		SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
		String token = sp.getString("token", null);
		if (token == null) {
			// Without a saved token, no request is made and only the guide buttons lead on.
			return;
		}
		LoginActivity.token = token;
		// The user id defaults to 0 when the "myinfo" preferences hold none.
		LoginActivity.userId = getSharedPreferences("myinfo", Context.MODE_PRIVATE)
				.getInt("userid", 0);
		// The request is sent with an empty JSON body, and its reply comes back through handler.
		new Thread(new ThreadUtil(handler, new JSONObject(), ThreadUtil.WELCOME)).start();
	}

	/**
	 * token有效(error为0)时进入主界面，否则停留在引导页
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A what of 1 carries the reply text in the "data" bundle entry. Any other value is
			// ignored, leaving the guide up.
			if (msg.what == 1) {
				try {
					JSONObject jo = new JSONObject(msg.getData().getString("data"));
					if (jo.getInt("error") == ActionErrorCode.NO_ERROR) {
						startActivity(new Intent(GuideActivity.this, MainActivity.class));
						finish();
						overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_register1:
			intent = new Intent(this, RegisterOneActivity.class);
			break;
		case R.id.btn_login1:
			intent = new Intent(this, LoginActivity.class);
			break;
		default:
			return;
		}
		startActivity(intent);
		// Both buttons finish this screen, so pressing back from register or login does not return
		// to the guide.
		finish();
		overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
	}

	/**
	 * 引导图片
	 */
	private class GuideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pics.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the ImageView itself, since instantiateItem returns the
			// view it adds.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(GuideActivity.this);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setImageResource(pics[position]);
			container.addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
