/*
 * Activity that keeps all WeChat callback handling of the Umeng WXCallbackActivity base and only
 * adds a debug log line on creation.
 */
package com.example.timemarket.wxapi;

import android.os.Bundle;
import android.util.Log;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("test", "WXEntryActivity");
	}
}
