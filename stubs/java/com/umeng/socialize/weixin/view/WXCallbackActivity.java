// Stands in for the Umeng Social SDK's WeChat callback activity
// (com.umeng.socialize.weixin.view.WXCallbackActivity): an empty Activity, no sharing is done.
package com.umeng.socialize.weixin.view;

import android.app.Activity;

public class WXCallbackActivity extends Activity {
}
