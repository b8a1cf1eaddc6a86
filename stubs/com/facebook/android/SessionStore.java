/* Stand-in for the Facebook Android SDK sample's SessionStore: keeps the token and its expiry in SharedPreferences "facebook-session". */
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {
	static final String PREFS = "facebook-session";
	static final String TOKEN = "access_token";
	static final String EXPIRES = "expires_in";

	public static boolean save(Facebook session, Context context) {
		return prefs(context).edit().putString(TOKEN, session.getAccessToken()).putLong(EXPIRES, session.getAccessExpires()).commit();
	}

	public static boolean restore(Facebook session, Context context) {
		SharedPreferences p = prefs(context);
		session.setAccessToken(p.getString(TOKEN, null));
		session.setAccessExpires(p.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}

	public static void clear(Facebook session, Context context) {
		prefs(context).edit().clear().commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
