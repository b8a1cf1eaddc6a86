/* Stand-in for the AppFlood ads SDK's AppFlood: nothing is shown or sent; the app id it was initialized with is kept in appId and logged. */
package com.appflood;

import android.content.Context;

import com.jalvedex.utils.LogUtils;

public class AppFlood {
	/** The app id given to initialize, null before. */
	public static String appId;
	public static int adType;

	public static void initialize(Context context, String id, String secret, int type) {
		appId = id;
		adType = type;
		LogUtils.d("AppFlood(stand-in): initialized %s (type %d)", id, type);
	}
}
