/*
 * Tests GameHttpRequestManager against the launcher's server. Each add, addPost, addQuery, unlock
 * or list call returns an id, and its result comes back as a script callback with (id, success
 * flag, body, parameter). start must run first to bind m to a started engine, and back waits for a
 * named callback and checks that it carries the expected id. The JSON and URI helpers and the
 * notification scheduling are checked as well.
 */
package com.jalvedex.game;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvedex.base.EngineManager;
import com.jalvedex.game.external.AppLauncher;
import com.jalvedex.game.external.SplashActivity;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.jalvedex.game.GameHttpRequestManager.*;
import static com.jalvedex.game.external.AppLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameHttpRequestManagerTest {
	private final AppLauncher app = new AppLauncher();
	private GameHttpRequestManager m;

	@After
	public void tearDown() {
		app.stop();
	}

	/**
	 * Uses the platform's default charset, which is enough for the ASCII strings these tests pass.
	 */
	static byte[] b(String s) {
		return s.getBytes();
	}

	static ObjNative f(String name) {
		return new ObjNative(name);
	}

	/**
	 * Turns a script value back into JSON text and reads one key, so results can be checked by
	 * field.
	 */
	static Object get(Object script, String key) throws Exception {
		return new JSONObject(jsonDumps(script)).get(key);
	}

	private Object[] back(String f, int id) throws Exception {
		assertTrue(f, waitFor(10000, () -> find(m.engine, "callfunc " + f) != null));
		Object[] a = find(m.engine, "callfunc " + f).args;
		assertEquals(id, a[0]);
		return a;
	}

	private void start() throws Exception {
		m = new GameHttpRequestManager(app.start().engine);
	}

	@Test
	public void requestsCallBack() throws Exception {
		start();
		app.server.setQueryAnswer("x", new JSONObject().put("n", 7));
		// The boolean chooses parsing: a raw request gets the body bytes in position 2, a JSON one
		// gets the parsed value. "../social/query" reaches /social/query on the server, as the
		// query test's log shows.
		int raw = m.add("game", false, f("raw"), "p");
		int json = m.add("../social/query", true, f("json"), 5000, "q");
		HashMap<byte[], Object> form = new HashMap<>();
		form.put(b("payload"), b("{\"api\":\"x\"}"));
		// The form's payload names api "x", which the server answers with n = 7.
		int post = m.addPost("../social/query", true, f("post"), form, 0, "r");
		// A byte-array body is posted as is; the server log records it as 5 bytes.
		int bin = m.addPost("game", false, f("bin"), b("12345"), 0, "s");
		assertArrayEquals(b(SCRIPT), (byte[]) back("raw", raw)[2]);
		Object[] a = back("json", json);
		assertEquals(0, get(a[2], "status"));
		assertEquals("q", a[3]);
		assertEquals(7, get(back("post", post)[2], "n"));
		a = back("bin", bin);
		assertEquals(1, a[1]);
		assertArrayEquals(b(SCRIPT), (byte[]) a[2]);
		assertTrue(app.server.received().contains("POST /game/game data=<5 bytes>"));
	}

	@Test
	public void failedTimedOutAndCancelledRequests() throws Exception {
		start();
		// A cancelled request returns true and its callback is never called, which is checked at
		// the end.
		assertTrue(m.cancel(m.add("game", false, f("cancelled"), "p")));
		int missing = m.add("missing", false, f("missing"), "p");
		// Port 0 binds a free local port that accepts nothing, so the request with 300 gives up
		// and answers (id, 0, null, "t"). The socket closes only after that answer is checked.
		try (ServerSocket silent = new ServerSocket(0)) {
			int slow = m.add("http://connect.game-service.example:" + silent.getLocalPort(), false, f("slow"), 300, "t");
			assertArrayEquals(new Object[] {slow, 0, null, "t"}, back("slow", slow));
		}
		assertArrayEquals(new Object[] {missing, 0, null, "p"}, back("missing", missing));
		assertNull(find(m.engine, "callfunc cancelled"));
	}

	@Test
	public void jsonAndUriHelpers() {
		// Floats are truncated (2.5 to 2), booleans become 1 and 0, strings become byte arrays,
		// and malformed text gives null.
		assertEquals("{\"a\":[1,2,1,0,null,\"s\"]}", jsonDumps(jsonString2java(" {\"a\":[1,2.5,true,false,null,\"s\"]}")));
		assertEquals(7, jsonString2java("7"));
		assertEquals(0, jsonString2java("false"));
		assertNull(jsonString2java("null"));
		assertArrayEquals(b("hi"), (byte[]) jsonString2java("\"hi\""));
		assertNull(jsonString2java("{bad"));
		LinkedHashMap<Object, Object> q = new LinkedHashMap<>();
		q.put(b("k"), b("a b&c"));
		q.put("n", 2);
		// Byte-array keys and values are encoded as text, with the space as %20 and & as %26; the
		// LinkedHashMap keeps k before n.
		assertEquals("k=a%20b%26c&n=2", uri_encode(q));
		assertEquals("a b", uri_decode(b("a%20b")));
	}

	@Test
	public void notificationWhileNoGameScreenResumesTheGame() throws Exception {
		start();
		// The trailing 77 and 78 let popNotitification find a pending notification by key; popping
		// removes it, so a second pop for 77 gives null.
		int id = m.addNotification("Title", "Text", 0, 0, 2, f("n"), "p", null);
		ObjNative later = new ObjNative();
		m.addNotification("T", "t", 0, 0, 3600, later, "q", 77);
		m.addNotification("T", "t", 0, 0, 3600, later, "q", 78);
		assertSame(later, m.popNotitification(77).func);
		assertNull(m.popNotitification(77));
		// Finishing the game screen lets the first notification, scheduled with 2 rather than
		// 3600, be posted to the system.
		app.canvas.get().finish();
		Context c = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(waitFor(20000, () -> shadowOf(nm).getNotification(id) != null));
		Notification n = shadowOf(nm).getNotification(id);
		ViewGroup v = (ViewGroup) n.contentView.apply(c, null);
		assertEquals("Title", ((TextView) v.getChildAt(0)).getText());
		assertEquals("Text", ((TextView) v.getChildAt(1)).getText());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ResumeGameService.class.getName(), open.getComponent().getClassName());
		// Starting the service from the notification's intent launches the splash and removes the
		// notification.
		Robolectric.buildService(ResumeGameService.class, open).create().startCommand(0, 1);
		assertEquals(SplashActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(nm).getNotification(id));
		// clearNotifications drops every pending one, so 78 can no longer be popped.
		m.clearNotifications();
		assertNull(m.popNotitification(78));
	}

	@Test
	public void queryAnswerOrError() throws Exception {
		start();
		app.server.setQueryAnswer("rank", new JSONObject().put("rank", 3));
		HashMap<byte[], Object> params = new HashMap<>();
		// The query's parameters and the api name go together into the payload, as the server log
		// below shows.
		params.put(b("uid"), 5);
		int ok = m.addQuery("rank", params, f("ok"), "p");
		int bad = m.addQuery("none", null, f("bad"), "p");
		assertEquals(3, get(back("ok", ok)[2], "rank"));
		assertTrue(app.server.received().toString().contains("GET /social/query payload={\"uid\":5,\"api\":\"rank\"}"));
		Object[] a = back("bad", bad);
		assertEquals(0, a[1]);
		assertArrayEquals(b("unknown query: none"), (byte[]) a[2]);
		// A lost request answers with a null body, unlike an unknown query, whose body is the
		// server's error text.
		app.server.failNext("query", 1, 500);
		int lost = m.addQuery("rank", null, f("lost"), "p");
		assertArrayEquals(new Object[] {lost, 0, null, "p"}, back("lost", lost));
	}

	@Test
	public void failedUnlockGoesWithTheNextList() throws Exception {
		start();
		app.server.addAchievement(7, "A", "a", false, null);
		app.server.addAchievement(9, "B", "b", false, null);
		// The failed unlock of 7 is kept in the achievement store. The next list request sends
		// unlock=7, shows 7 as unlocked and then empties the store.
		app.server.failNext("json_game_unlock", 1, 500);
		int failed = m.unlockAchievements(7, f("failed"), "p");
		assertArrayEquals(new Object[] {failed, 0, null, "p"}, back("failed", failed));
		int ok = m.unlockAchievements(9, f("ok"), "p");
		assertEquals(1, get(back("ok", ok)[2], "ret"));
		assertEquals("7", EngineManager.getAchieveDB().stringList());
		int list = m.listAchievements(f("list"), "p");
		String items = get(back("list", list)[2], "items").toString();
		assertTrue(items.contains("\"aid\":7") && !items.contains("\"unlock\":0"));
		assertTrue(app.server.received().toString().contains("GET /social/json_game_achievementlist unlock=7&sid="));
		assertEquals("", EngineManager.getAchieveDB().stringList());
	}
}
