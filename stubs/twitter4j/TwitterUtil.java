/*
 * Stand-in for the project's Twitter helper built on twitter4j: no network and no sign-in screen.
 * Answers reach the script through CanvasActivity.callfunc(callback, {code, utf8 text, callbackp}):
 * cmd 0 starts the sign-in screen for result TWITTER_AUTH (no screen is there: the test or host
 * answers it), whose result reaches onActivityResult through CanvasActivity: (0, token);
 * cmd 1 posts params "status" (or "text"): (1, post id); otherwise (-1, message).
 */
package twitter4j;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.ObjNative;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.util.Map;
import java.util.TreeMap;

public class TwitterUtil {
	public static final int TWITTER_AUTH = 7001;

	private ObjNative callback;
	private Object callbackp;
	private String token;
	private String pendingSignIn;

	public void twitterHandle(int cmd, Map params, ObjNative callback, Object callbackp) {
		this.callback = callback;
		this.callbackp = callbackp;
		Map<String, String> p = new TreeMap<String, String>();
		if (params != null) {
			for (Object k : params.keySet()) p.put(LangUtils.utf8_decode(k), LangUtils.utf8_decode(params.get(k)));
		}
		if (cmd == 0) {
			pendingSignIn = Integer.toHexString(p.toString().hashCode());
			if (CanvasActivity.instance != null)
				CanvasActivity.instance.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.twitter.com/oauth/authorize")), TWITTER_AUTH);
		} else if (cmd == 1) {
			String status = p.containsKey("status") ? p.get("status") : p.get("text");
			if (token == null) {
				answer(-1, "not signed in");
			} else if (status == null) {
				answer(-1, "no status");
			} else {
				LogUtils.d("TwitterUtil(stand-in): posted %s", status);
				answer(1, Long.toString(System.currentTimeMillis()) + Integer.toHexString(status.hashCode()));
			}
		} else {
			answer(-1, "unknown command " + cmd);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != TWITTER_AUTH || pendingSignIn == null) return;
		String given = pendingSignIn;
		pendingSignIn = null;
		if (resultCode != Activity.RESULT_OK) {
			answer(-1, "Cancelled");
			return;
		}
		String t = data == null ? null : data.getStringExtra("oauth_token");
		token = t != null ? t : "tw-" + given + "-" + Long.toHexString(System.currentTimeMillis());
		answer(0, token);
	}

	public ObjNative getCallback() {
		return callback;
	}

	public Object getCallbackp() {
		return callbackp;
	}

	private void answer(int code, String text) {
		if (CanvasActivity.instance == null) {
			LogUtils.w("TwitterUtil(stand-in): no activity for answer %d %s", code, text);
			return;
		}
		CanvasActivity.instance.callfunc(callback, new Object[]{Integer.valueOf(code), LangUtils.utf8_encode(text), callbackp});
	}
}
