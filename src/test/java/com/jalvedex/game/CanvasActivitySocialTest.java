/*
 * Exercises the game screen's social bridge, where facebookHandle and twitterHandle take a command
 * number, a script-style parameter map, a callback and a parameter, and answer the script by
 * calling that callback back. Each answer is recorded in the engine as "callfunc <name>", where
 * the name is the one the ObjNative was built with. answer polls for that record because the
 * replies arrive asynchronously. setUp starts a fresh game for every test and tearDown stops it.
 */
package com.jalvedex.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.jalvedex.game.external.AppLauncher;
import com.jalvedex.utils.LangUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import twitter4j.TwitterUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CanvasActivitySocialTest {
	/**
	 * App id used by the tests; the login check expects the returned token to begin with this
	 * value followed by "-".
	 */
	private static final String APP = "1234567890";
	private final AppLauncher launcher = new AppLauncher();
	private CanvasActivity game;

	@Before
	public void setUp() throws Exception {
		game = launcher.start();
	}

	@After
	public void tearDown() {
		launcher.stop();
	}

	/**
	 * Builds a map from alternating key and value arguments, UTF-8 encoding keys and String values
	 * into byte arrays the way the script passes them, while other values such as the byte[3]
	 * photo go in unchanged. For example params("message", "hello") gives one entry of encoded
	 * "message" to encoded "hello". Keys must be Strings, and an odd argument count throws on kv[i
	 * + 1].
	 */
	private static Map<Object, Object> params(Object... kv) {
		Map<Object, Object> m = new HashMap<Object, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(LangUtils.utf8_encode((String) kv[i]), kv[i + 1] instanceof String ? LangUtils.utf8_encode((String) kv[i + 1]) : kv[i + 1]);
		return m;
	}

	/** The arguments the script function named cb was called back with. */
	private Object[] answer(String cb) throws Exception {
		final String name = "callfunc " + cb;
		// Waits up to 20 seconds, and uses cb as the assertion message so a timeout names the
		// callback that never came.
		assertTrue(cb, AppLauncher.waitFor(20000, () -> AppLauncher.find(game.engine, name) != null));
		return AppLauncher.find(game.engine, name).args;
	}

	/**
	 * Drops the activity's facebook field and sets the id again, so the facebookValid checks that
	 * follow see only what outlives that field; after logout the result stays 0.
	 */
	private void restore() {
		game.facebook = null;
		game.setFacebookAppid(APP);
	}

	@Test
	public void facebookCommandsAnswerTheScript() throws Exception {
		game.setFacebookAppid(APP);
		// Command 0 is login with a permission list; the answer is (status, token, parameter), and
		// status 0 is expected here.
		game.facebookHandle(0, params(), new ObjNative("in"), "p", new Vector<Object>(Arrays.asList(LangUtils.utf8_encode("email"))));
		Object[] in = answer("in");
		assertEquals(Arrays.asList(0, "p"), Arrays.asList(in[0], in[2]));
		assertTrue(LangUtils.utf8_decode(in[1]).startsWith(APP + "-"));
		game.facebookHandle(1, params("message", "hello"), new ObjNative("feed"), "p", null);
		assertEquals(1, answer("feed")[0]);
		// Command 2 is a graph request. Its second answer argument is JSON echoing the path,
		// method, params and photo size, and picture_bytes is 3 because the photo is new byte[3].
		game.facebookHandle(2, params("request", "me/photos", "method", "POST", "photobytes", new byte[3], "caption", "hi"), new ObjNative("req"), "p", null);
		Object[] req = answer("req");
		assertEquals(1, req[0]);
		JSONObject graph = new JSONObject(LangUtils.utf8_decode(req[1]));
		assertEquals("me/photos POST hi 3", graph.get("path") + " " + graph.get("method") + " " + graph.getJSONObject("params").get("caption") + " " + graph.get("picture_bytes"));
		// Command 3 shows a dialog; dismissing it without a result answers (0, null, "p").
		game.facebookHandle(3, params("url", "https://m.facebook.com/dialog/apprequests"), new ObjNative("dialog"), "p", null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.dismiss();
		assertEquals(Arrays.asList(0, null, "p"), Arrays.asList(answer("dialog")));
		restore();
		assertEquals(1, game.facebookValid());
		game.facebookLogout();
		assertEquals(0, game.facebookValid());
		restore();
		assertEquals(0, game.facebookValid());
	}

	@Test
	public void facebookWithoutSessionLogsInFirstAndErrorsAnswerMinusOne() throws Exception {
		// No app id has been set yet in this test, so this login gets no answer at all, which the
		// loop at the end checks.
		game.facebookHandle(0, params(), new ObjNative("noapp"), "p", null);
		// An empty app id makes login answer -1 with the text "no app id".
		game.setFacebookAppid("");
		game.facebookHandle(0, params(), new ObjNative("err"), "p", null);
		Object[] err = answer("err");
		assertEquals(Arrays.asList(-1, "no app id"), Arrays.asList(err[0], LangUtils.utf8_decode(err[1])));
		game.setFacebookAppid(APP);
		// Without a session, the graph request gets no answer, while the feed post answers with
		// status 0; a graph request lacking its "request" key is not answered either.
		game.facebookHandle(2, params("request", "me"), new ObjNative("nosession"), "p", null);
		game.facebookHandle(1, params("message", "hello"), new ObjNative("feed"), "p", null);
		assertEquals(0, answer("feed")[0]);
		game.facebookHandle(2, params("method", "POST"), new ObjNative("norequest"), "p", null);
		for (String cb : new String[] {"noapp", "nosession", "norequest"})
			assertNull(cb, AppLauncher.find(game.engine, "callfunc " + cb));
	}

	@Test
	public void twitterSignsInThroughActivityResultPostsAndKeepsItsCallback() throws Exception {
		// Twitter login starts a sign-in activity for result with the TWITTER_AUTH request code.
		// Feeding back RESULT_OK with an oauth_token extra completes the login with that token.
		game.twitterHandle(0, params(), new ObjNative("tw"), "tp");
		ShadowActivity.IntentForResult signIn = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(TwitterUtil.TWITTER_AUTH, signIn.requestCode);
		shadowOf(game).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("oauth_token", "tok"));
		Object[] in = answer("tw");
		assertEquals(Arrays.asList(0, "tok", "tp"), Arrays.asList(in[0], LangUtils.utf8_decode(in[1]), in[2]));
		ObjNative post = new ObjNative("post");
		game.twitterHandle(1, params("status", "hello"), post, "pp");
		assertEquals(1, answer("post")[0]);
		// Clearing the recorded calls first leaves only what touchCallbacks does. Taking each
		// call's first argument shows it touches the post callback and its parameter "pp" in that
		// order.
		game.engine.calls.clear();
		game.touchCallbacks();
		List<Object> touched = new Vector<Object>();
		for (GameEngine.Call c : game.engine.calls) touched.add(c.args[0]);
		assertEquals(Arrays.asList(post, "pp"), touched);
	}
}
