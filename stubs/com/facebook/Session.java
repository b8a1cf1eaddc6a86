/*
 * Stand-in for the Facebook Android SDK's Session: no network and no login screen. Opening a
 * session grants at once a token made from the app id and the time (state OPENED) and calls the
 * status callback. Tokens are cached in memory per app id, so a new Session for the same app id
 * starts CREATED_TOKEN_LOADED. Closing calls the callback again with CLOSED. The user and friends
 * Request answers come from here: tests may set them with setTestUser / addTestFriend /
 * clearTestFriends.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.model.GraphUser;
import com.jalvedex.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {
	private static Session activeSession;
	private static final Map<String, String> tokenCache = new HashMap<String, String>();
	private static GraphUser testUser;
	static final List<GraphUser> friends = new ArrayList<GraphUser>();

	private final String appId;
	private SessionState state;
	private String accessToken;
	private StatusCallback callback;

	public Session(Context context, String appId) {
		this.appId = appId;
		accessToken = tokenCache.get(appId);
		state = accessToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback, String appId) {
		Session session = new Session(activity, appId);
		setActiveSession(session);
		session.open(callback);
		return session;
	}

	public void openForRead(OpenRequest request) {
		open(request.callback);
	}

	private void open(StatusCallback callback) {
		this.callback = callback;
		if (accessToken == null) {
			accessToken = "EAA" + appId + "-" + Long.toHexString(System.currentTimeMillis());
			tokenCache.put(appId, accessToken);
		}
		state = SessionState.OPENED;
		LogUtils.d("Session(stand-in): opened for app %s", appId);
		if (callback != null) callback.call(this, state, null);
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		tokenCache.remove(appId);
		accessToken = null;
		state = SessionState.CLOSED;
		if (callback != null) callback.call(this, state, null);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// sessions open at once here, so there is never a pending login to finish
		return false;
	}

	/** The user Request answers for this session: the test user if set, else one made from the token. */
	GraphUser user() {
		if (testUser != null) return testUser;
		String id = String.valueOf(Math.abs((long) accessToken.hashCode()));
		return newUser(id, "User " + id);
	}

	static GraphUser newUser(String id, String name) {
		JSONObject j = new JSONObject();
		try {
			j.put("id", id);
			j.put("name", name);
			j.put("first_name", name.split(" ")[0]);
		} catch (JSONException e) {
			LogUtils.w(e, "Session(stand-in): bad user %s", id);
		}
		return new GraphUser(j);
	}

	/** Test hook: the user /me answers with (null: back to the one made from the token). */
	public static void setTestUser(String id, String name) {
		testUser = id == null ? null : newUser(id, name);
	}

	/** Test hook: adds a friend to what /me/friends answers. */
	public static void addTestFriend(String id, String name) {
		friends.add(newUser(id, name));
	}

	/** Test hook: empties the friends list. */
	public static void clearTestFriends() {
		friends.clear();
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}
