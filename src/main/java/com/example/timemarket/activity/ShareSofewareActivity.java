/*
 * Share buttons that all open the system chooser for the same plain-text invitation; only the
 * chooser title differs. When the screen was opened with from set to 1, coming back from the
 * chooser records the viewed user's id in MyApplication.hasSharedUserNames. The screen then ends
 * with RESULT_OK.
 */
package com.example.timemarket.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.example.timemarket.R;
import com.example.timemarket.constant.MyApplication;

/**
 * 分享软件
 */
public class ShareSofewareActivity extends Activity implements View.OnClickListener {
	/**
	 * The request code for the chooser. onActivityResult only acts on this code.
	 */
	private static final int SHARE = 1;
	private int from;// 1:从用户主页进入，分享后开放与该用户聊天

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharesoftware);
		from = getIntent().getIntExtra("from", 0);
		findViewById(R.id.ib_back).setOnClickListener(this);
		findViewById(R.id.ll_st_sinaweibo).setOnClickListener(this);
		findViewById(R.id.ll_st_tencentweibo).setOnClickListener(this);
		findViewById(R.id.ll_st_weixinfriends).setOnClickListener(this);
		findViewById(R.id.ll_st_weixinfriends_circle).setOnClickListener(this);
		findViewById(R.id.ll_st_qqfriends).setOnClickListener(this);
		findViewById(R.id.ll_st_qqzone).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String title;
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			return;
		case R.id.ll_st_sinaweibo:
			title = "分享到新浪微博";
			break;
		case R.id.ll_st_tencentweibo:
			title = "分享到腾讯微博";
			break;
		case R.id.ll_st_weixinfriends:
			title = "分享给微信好友";
			break;
		case R.id.ll_st_weixinfriends_circle:
			title = "分享到微信朋友圈";
			break;
		case R.id.ll_st_qqfriends:
			title = "分享给QQ好友";
			break;
		// The default branch covers the QQ zone button, and any other clicked view would get this
		// title too.
		default:
			title = "分享到QQ空间";
			break;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The text embeds the app_name string resource, so it follows the app's label.
		intent.putExtra(Intent.EXTRA_TEXT, "我在用【" + getString(R.string.app_name)
				+ "】出售自己的闲暇时间，也能竞拍别人的时间，快来一起玩吧！");
		startActivityForResult(Intent.createChooser(intent, title), SHARE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Share targets give no reliable result, so coming back from the share counts as shared.
		if (requestCode == SHARE && from == 1) {
			// The id comes from the "userid" extra of the intent that opened this screen. When
			// that extra is missing, null is what gets added.
			MyApplication.hasSharedUserNames.add(getIntent().getStringExtra("userid"));
			// When from is not 1, the screen stays open after sharing and sets no result.
			setResult(RESULT_OK);
			finish();
		}
	}
}
