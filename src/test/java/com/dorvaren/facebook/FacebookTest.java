/*
 * Robolectric tests of the Facebook bridge. Each request takes UTF-8 byte arrays from the script
 * and answers by calling the script function whose name it was given, with a status first and JSON
 * second. setUp and tearDown clear the recorded app events, callbacks, active session, test user
 * and friends, so each test starts logged out. answer waits up to 20 seconds for the named call
 * and returns its arguments.
 */
package com.dorvaren.facebook;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.external.AppLauncher;
import com.jalvedex.utils.LangUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private final AppLauncher launcher = new AppLauncher();
	private CanvasActivity game;

	@Before
	public void setUp() throws Exception {
		// Cleared before launch, because launching records the "activate:" event that comes first
		// in the expected list.
		AppEventsLogger.EVENTS.clear();
		game = launcher.start();
	}

	@After
	public void tearDown() {
		Facebook.callback.clear();
		Facebook.logoutRequest();
		Session.setActiveSession(null);
		Session.setTestUser(null, null);
		Session.clearTestFriends();
		AppEventsLogger.EVENTS.clear();
		launcher.stop();
	}

	private static byte[] b(String s) {
		return LangUtils.utf8_encode(s);
	}

	/** The arguments the script function named cb was called with. */
	private Object[] answer(String cb) throws Exception {
		final String name = "call " + cb;
		// cb is the assertion message, so a timeout names the callback that never came.
		assertTrue(cb, AppLauncher.waitFor(20000, () -> AppLauncher.find(game.engine, name) != null));
		return AppLauncher.find(game.engine, name).args;
	}

	@Test
	public void eventsLoginTokenFriendsAndLogoutReachTheScript() throws Exception {
		Facebook.buyCoins(b("coins_100"));
		Facebook.buyCurrency(b("1.99"), b("USD"));
		Facebook.buyItem(b("2.5"), b("EUR"), b("sword"), b("weapon"));
		// The generic purchase lists its amount, then its parameters in key order, with
		// fb_num_items=1 added.
		assertEquals(Arrays.asList("activate:1234567890", "event:coins_100", "purchase:1.99 USD",
				"event:fb_mobile_purchase:2.5:fb_content_id=sword:fb_content_type=weapon:fb_currency=EUR:fb_num_items=1"), AppEventsLogger.EVENTS);
		Session.setTestUser("42", "Ann Lee");
		Session.addTestFriend("7", "Bob Ray");
		Facebook.hasTokenRequest(b("before"));
		Facebook.loginRequest(b("login"));
		// "before" answers 0 because it was asked before any session was open.
		assertEquals(0, answer("before")[0]);
		Object[] login = answer("login");
		assertEquals(1, login[0]);
		JSONObject user = new JSONObject(LangUtils.utf8_decode(login[1]));
		// firstname is the first word of the test user's name.
		assertEquals("42 Ann Lee Ann", user.get("id") + " " + user.get("name") + " " + user.get("firstname"));
		Facebook.hasTokenRequest(b("after"));
		assertEquals(1, answer("after")[0]);
		Facebook.fetchFriendsRequest(b("friends"));
		Object[] friends = answer("friends");
		assertEquals(1, friends[0]);
		JSONArray list = new JSONArray(LangUtils.utf8_decode(friends[1]));
		assertEquals("1 Bob Ray", list.length() + " " + list.getJSONObject(0).get("name"));
		Facebook.logoutRequest();
		// After logout the session is closed and the cached user is gone, so "out" below answers
		// 0.
		assertTrue(Session.getActiveSession().isClosed());
		assertNull(Facebook.facebook_user);
		Facebook.hasTokenRequest(b("out"));
		assertEquals(0, answer("out")[0]);
		Facebook.loginRequest(b("gone"));
		Facebook.logoutRequest(); // the profile request then answers without a user
		assertEquals(0, answer("gone")[0]);
	}

	@Test
	public void loginAfterLogoutOpensANewSessionAndALoadedTokenCounts() throws Exception {
		Facebook.loginRequest(b("first"));
		answer("first");
		Facebook.logoutRequest();
		Facebook.loginRequest(b("again"));
		assertEquals(1, answer("again")[0]);
		assertTrue(Session.getActiveSession().isOpened());
		// With no session left in memory, the 1 for "loaded" shows the token is still found after
		// the in-memory session is dropped.
		Session.setActiveSession(null);
		Facebook.hasTokenRequest(b("loaded"));
		assertEquals(1, answer("loaded")[0]);
	}
}
