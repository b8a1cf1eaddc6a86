/*
 * Stand-in for the Facebook Android SDK's (old) Facebook class: no network and no login screen.
 * authorize grants at once a token made from the app id, the permissions and the time (valid 60
 * days); dialog "feed" answers a post_id made from the token and what was posted.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.jalvedex.utils.LogUtils;

import java.util.Arrays;
import java.util.TreeSet;

public class Facebook {
	static final long EXPIRES_IN = 60L * 24 * 3600;

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public boolean isSessionValid() {
		// An expiry of 0 counts as expired here, whereas the SDK treats 0 as a token that never
		// expires.
		return accessToken != null && System.currentTimeMillis() < accessExpires;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		if (appId == null || appId.length() == 0) {
			listener.onFacebookError(new FacebookError("no app id"));
			return;
		}
		long now = System.currentTimeMillis();
		accessToken = appId + "-" + Integer.toHexString(Arrays.toString(permissions).hashCode()) + "-" + Long.toHexString(now);
		accessExpires = now + EXPIRES_IN * 1000;
		LogUtils.d("Facebook(stand-in): authorized app %s for %s", appId, Arrays.toString(permissions));
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(EXPIRES_IN));
		listener.onComplete(values);
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (!isSessionValid()) {
			listener.onFacebookError(new FacebookError("not logged in"));
		} else if (!"feed".equals(action)) {
			listener.onError(new DialogError("unsupported dialog: " + action));
		} else {
			StringBuilder posted = new StringBuilder();
			for (String k : new TreeSet<String>(parameters.keySet())) posted.append(k).append('=').append(parameters.get(k)).append('&');
			Bundle values = new Bundle();
			values.putString("post_id", Integer.toHexString(accessToken.hashCode()) + "_" + Integer.toHexString(posted.toString().hashCode()));
			LogUtils.d("Facebook(stand-in): feed %s -> %s", posted, values.getString("post_id"));
			listener.onComplete(values);
		}
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
