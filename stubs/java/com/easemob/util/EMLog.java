// Stands in for the EaseMob (环信) chat SDK 2.x logger com.easemob.util.EMLog: writes to android.util.Log.
package com.easemob.util;

import android.util.Log;

public class EMLog {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
