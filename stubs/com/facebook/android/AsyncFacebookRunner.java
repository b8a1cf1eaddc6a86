/*
 * Stand-in for the Facebook Android SDK's AsyncFacebookRunner: no network. A request answers on a
 * background thread with JSON echoing what it was given:
 * {"path":..,"method":..,"params":{..},"picture_bytes":N} (byte arrays are counted, not echoed).
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import com.jalvedex.utils.LogUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {
	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(String graphPath, Bundle parameters, RequestListener listener) {
		request(graphPath, parameters, "GET", listener, null);
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		// Unlike the SDK, this stub sends no HTTP request on this thread; the listener still hears
		// back on this new thread, not on the caller's.
		new Thread() {
			@Override
			public void run() {
				if (!fb.isSessionValid()) {
					listener.onFacebookError(new FacebookError("not logged in"), state);
					return;
				}
				try {
					JSONObject params = new JSONObject();
					int pictureBytes = 0;
					if (parameters != null) {
						for (String k : parameters.keySet()) {
							Object v = parameters.get(k);
							if (v instanceof byte[]) {
								pictureBytes += ((byte[]) v).length;
							} else {
								params.put(k, String.valueOf(v));
							}
						}
					}
					JSONObject j = new JSONObject().put("path", graphPath).put("method", httpMethod).put("params", params)
							.put("picture_bytes", pictureBytes);
					LogUtils.d("AsyncFacebookRunner(stand-in): %s %s", httpMethod, graphPath);
					listener.onComplete(j.toString(), state);
				} catch (JSONException e) {
					listener.onFacebookError(new FacebookError(e.getMessage()), state);
				}
			}
		}.start();
	}

	/**
	 * Unlike the SDK, which calls the logout endpoint on a background thread, this stub only
	 * clears the token and expiry, then calls onComplete at once on the calling thread with a null
	 * state.
	 */
	public void logout(Context context, RequestListener listener) {
		fb.setAccessToken(null);
		fb.setAccessExpires(0);
		listener.onComplete("true", null);
	}

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}
}
