package com.jalvedex.social;

import android.graphics.Bitmap;

import com.jalvedex.base.EngineManager;
import com.jalvedex.game.external.AppLauncher;

import java.util.Base64;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PPYUrlAchievementRequestTest {
	private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
	private final AppLauncher app = new AppLauncher();
	private final List<Object> got = new Vector<>();
	private final PPYAchievementDelegate d = new PPYAchievementDelegate() {
		public void onListSuccess(List<PPYAchievement> a) { got.add(a.get(0)); }
		public void onListFailed() { got.add("failed"); }
		public void onDownloadIconSuccess(Bitmap b) { got.add(b.getWidth()); }
		public void onUnlockSuccess(Boolean r) { got.add(r); }
		public void onLoadSuccess(PPYAchievement a) { got.add(a); }
	};

	@After
	public void tearDown() {
		app.stop();
	}

	private Object next() throws Exception {
		assertTrue(AppLauncher.waitFor(20000, () -> !got.isEmpty()));
		return got.remove(0);
	}

	@Test
	public void listLoadUnlockAndIcon() throws Exception {
		app.start();
		app.server.addAchievement(3, "Hi", "first", true, PNG);
		new PPYUrlAchievementRequest(d).getAchievementList();
		PPYAchievement a = (PPYAchievement) next();
		assertEquals("Hi", a.getTitle());
		assertTrue(a.isSecret() && !a.isUnlocked());
		new PPYUrlAchievementRequest(d).loadAchievement(3);
		a = (PPYAchievement) next();
		assertEquals("first", a.getDescription());
		a.unlock(d);
		assertEquals(true, next());
		assertTrue(app.server.isUnlocked(EngineManager.getGameSession().getUID(), 3));
		a.downloadIcon(false, d);
		assertEquals(1, next());
		EngineManager.getGameCache().saveBytesWithKey("achievementicon?id=3", PNG);
		a.downloadIcon(true, d);
		assertEquals(1, got.remove(0)); // at once, from the cache
		app.server.failNext("json_achievementlist", 1, 500);
		new PPYUrlAchievementRequest(d).getAchievementList();
		assertEquals("failed", next());
		new PPYAchievement(4, "t", "d", false, false).downloadIcon(true, d);
		assertEquals("failed", next());
	}
}
