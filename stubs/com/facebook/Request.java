/*
 * Stand-in for the Facebook Android SDK's Request: no network. executeAsync answers on the main
 * looper from the session held in memory: "/me" gives the session's user, "/me/friends" gives
 * {"data":[friends]}, any other path echoes {"path","method","params"}. Without an open session the
 * answer has no graph object.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.jalvedex.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod method;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.method = method == null ? HttpMethod.GET : method;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "/me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				callback.onCompleted((GraphUser) response.getGraphObject(), response);
			}
		});
	}

	public Session getSession() {
		return session;
	}

	/**
	 * Unlike the Facebook SDK, where executeAsync sends the request over the network and returns a
	 * RequestAsyncTask, this stub returns nothing and posts an answer built in memory to the main
	 * looper.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Response response = new Response(Request.this, answer());
				if (callback != null) callback.onCompleted(response);
			}
		});
	}

	private GraphObject answer() {
		if (session == null || !session.isOpened()) {
			LogUtils.w("Request(stand-in): %s without an open session", graphPath);
			return null;
		}
		String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		try {
			if (path.equals("me")) return session.user();
			JSONObject j = new JSONObject();
			if (path.equals("me/friends")) {
				JSONArray data = new JSONArray();
				for (GraphUser f : Session.friends) data.put(f.getInnerJSONObject());
				return new GraphObject(j.put("data", data));
			}
			JSONObject params = new JSONObject();
			if (parameters != null) {
				for (String k : parameters.keySet()) params.put(k, String.valueOf(parameters.get(k)));
			}
			return new GraphObject(j.put("path", graphPath).put("method", method.name()).put("params", params));
		} catch (JSONException e) {
			LogUtils.w(e, "Request(stand-in): failed to answer %s", graphPath);
			return null;
		}
	}

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
