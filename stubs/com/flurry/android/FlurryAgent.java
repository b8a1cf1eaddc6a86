/* Stand-in for the Flurry analytics SDK's FlurryAgent: nothing is sent; the open session's key is kept in activeKey and logged. */
package com.flurry.android;

import android.content.Context;

import com.jalvedex.utils.LogUtils;

public class FlurryAgent {
	/** The key of the session now open, null when none is. */
	public static String activeKey;

	public static void onStartSession(Context context, String apiKey) {
		activeKey = apiKey;
		LogUtils.d("FlurryAgent(stand-in): session started");
	}

	public static void onEndSession(Context context) {
		activeKey = null;
		LogUtils.d("FlurryAgent(stand-in): session ended");
	}
}
