/*
 * Tests achievement requests end to end. AppLauncher starts the game, two achievements are added
 * to the server, and each request's result is read from the script callback the engine recorded.
 * The test lists, loads and unlocks an achievement and downloads its icon. It then checks that a
 * cached icon is delivered without waiting, and that an unknown id and an icon for an achievement
 * the server lacks both end in onListFailed.
 */
package com.jalvedex.social;

import android.graphics.Bitmap;

import com.jalvedex.base.EngineManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.GameEngine;
import com.jalvedex.game.external.AppLauncher;

import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PPYUrlAchievementRequestTest {
	/**
	 * Bytes of a PNG used as achievement 3's icon and later as its cached copy; the test expects
	 * it to decode 1 pixel wide.
	 */
	private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
	private final AppLauncher app = new AppLauncher();
	private CanvasActivity game;

	@After
	public void tearDown() {
		app.stop();
	}

	/** Takes the script's next call of func, waiting for it; its arguments. */
	private Object[] next(final String func) throws Exception {
		assertTrue(func, AppLauncher.waitFor(20000, () -> AppLauncher.find(game.engine, "call " + func) != null));
		GameEngine.Call c = AppLauncher.find(game.engine, "call " + func);
		// Removing the taken call means a later next for the same function waits for a new call
		// instead of finding this one again.
		game.engine.calls.remove(c);
		return c.args;
	}

	@Test
	public void listLoadUnlockAndIconReachTheScript() throws Exception {
		game = app.start();
		app.server.addAchievement(3, "Hi", "first", true, PNG);
		app.server.addAchievement(5, "Bye", "second", false, null);
		new PPYUrlAchievementRequest(CanvasActivity.instance).getAchievementList();
		Object[] list = next("onListSuccess");
		assertEquals(2, list.length);
		PPYAchievement a = (PPYAchievement) list[0];
		assertEquals("Hi", a.getTitle());
		// Achievement 3 was added with true, which comes back as secret, and it is not yet
		// unlocked.
		assertTrue(a.isSecret() && !a.isUnlocked());
		assertEquals("Bye", ((PPYAchievement) list[1]).getTitle());
		new PPYUrlAchievementRequest(CanvasActivity.instance).loadAchievement(3);
		a = (PPYAchievement) next("onLoadSuccess")[0];
		assertEquals("first", a.getDescription());
		a.unlock(CanvasActivity.instance);
		assertArrayEquals(new Object[] {1}, next("onUnlockSuccess"));
		assertTrue(app.server.isUnlocked(EngineManager.getGameSession().getUID(), 3));
		a.downloadIcon(false, CanvasActivity.instance);
		assertEquals(1, ((Bitmap) next("onDownloadIconSuccess")[0]).getWidth());
		// With the icon already in the game cache under this key, downloadIcon(true) is expected
		// to call back before it returns, so find is used without waiting.
		EngineManager.getGameCache().saveBytesWithKey("achievementicon?id=3", PNG);
		a.downloadIcon(true, CanvasActivity.instance);
		assertNotNull(AppLauncher.find(game.engine, "call onDownloadIconSuccess")); // at once, from the cache
		new PPYUrlAchievementRequest(CanvasActivity.instance).loadAchievement(9);
		next("onListFailed");
		// Achievement 4 was never added to the server, so its icon download is expected to fail as
		// well.
		new PPYAchievement(4, "t", "d", false, false).downloadIcon(true, CanvasActivity.instance);
		next("onListFailed");
	}
}
