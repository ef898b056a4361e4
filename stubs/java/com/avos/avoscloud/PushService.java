// Stands in for the AVOS Cloud (LeanCloud) SDK's com.avos.avoscloud.PushService: no push arrives;
// it records the default callback activity and the subscribed channels.
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class PushService {

	private static Class<? extends Activity> defaultCallback;
	private static final Map<String, Class<? extends Activity>> channels =
			new LinkedHashMap<String, Class<? extends Activity>>();

	public static synchronized void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
		defaultCallback = cls;
	}

	/**
	 * Context goes unused; the SDK registers channels through its push service.
	 */
	public static synchronized void subscribe(Context context, String channel, Class<? extends Activity> cls) {
		channels.put(channel, cls);
	}
}
