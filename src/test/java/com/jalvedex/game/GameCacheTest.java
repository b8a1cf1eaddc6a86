/*
 * Drives the real start-up path from the splash screen to the game screen against a local server
 * that serves files from a temporary directory. It checks the GameCache: bundled resources against
 * downloaded and cached ones, script updates decided by an md5 fetch, and the warning shown when
 * no script can be had. Each test must call startSplash first, because it creates the directory,
 * the server and the splash that later steps use. tearDown also resets the static potpLogined flag
 * that the failure tests wait on.
 */
package com.jalvedex.game;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.base.RR;
import com.jalvedex.game.external.AppLauncher;
import com.jalvedex.game.external.SplashActivity;
import com.jalvedex.utils.IOUtils;

import gameserver.StandInGameServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.jalvedex.game.external.AppLauncher.find;
import static com.jalvedex.game.external.AppLauncher.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameCacheTest {
	/**
	 * The same bytes the server serves as the script, so the cache and initialize checks can
	 * compare against them.
	 */
	private static final byte[] SCRIPT = AppLauncher.SCRIPT.getBytes(StandardCharsets.UTF_8);
	private final AppLauncher launcher = new AppLauncher();
	private final Application app = RuntimeEnvironment.getApplication();
	private File files;

	@After
	public void tearDown() {
		launcher.stop();
		CanvasActivity.potpLogined = false;
	}

	/** The server holds SCRIPT as the game's script; SplashActivity starts as the app starts. */
	private void startSplash(String fails) throws Exception {
		files = Files.createTempDirectory("game-files").toFile();
		Files.write(new File(files, "game").toPath(), SCRIPT);
		launcher.server = new StandInGameServer(files);
		launcher.server.start(StandInGameServer.DEFAULT_HTTP_PORT, StandInGameServer.DEFAULT_POTP_PORT);
		// When fails names a path, the server is told to fail it before the splash starts, so the
		// splash's first fetch of that path goes wrong.
		if (fails != null) launcher.server.failNext(fails, 1, 500);
		// The device id is set before the splash is built, since the splash may read it while
		// starting.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60");
		launcher.splash = Robolectric.buildActivity(SplashActivity.class).setup();
	}

	/**
	 * Polls the application's started-activity queue for up to 20 seconds. getNextStartedActivity
	 * removes what it returns, so each call yields the next intent in order, and the test fails if
	 * none comes.
	 */
	private Intent nextStarted() throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(app).getNextStartedActivity();
				return next[0] != null;
			}
		});
		assertNotNull(next[0]);
		return next[0];
	}

	@Test
	public void resourcesComeFromTheBundleOrAreDownloadedIntoTheCache() throws Exception {
		startSplash(null);
		launcher.canvas = Robolectric.buildActivity(CanvasActivity.class, nextStarted()).setup();
		final GameEngine engine = launcher.canvas.get().engine;
		GameCache cache = EngineManager.getGameCache();
		byte[] pic = {1, 2, 3};
		// These files are written only after start-up, so they can be had only by download, not
		// from the bundle.
		Files.write(new File(files, "pic.png").toPath(), pic);
		Files.write(new File(files, "table.dat").toPath(), pic);
		// A bundled file has a game-resources path and data, so requestResource returns false.
		// pic.png has no path yet and returns true, and so does gone.png, although the server
		// lacks it.
		assertEquals("game-resources/placeholder.png", cache.getFullPath("placeholder.png"));
		assertNotNull(cache.data("placeholder.png"));
		assertFalse(cache.requestResource("placeholder.png"));
		assertNull(cache.getFullPath("pic.png"));
		assertTrue(cache.requestResource("pic.png"));
		assertTrue(cache.requestResource("gone.png"));
		assertTrue(cache.addResTableRequest("table.dat"));
		// The downloads finish asynchronously; pic.png is answered with 1, the missing gone.png
		// with 0, and the table request ends in addResTable.
		assertTrue(waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				String s = engine.calls.toString();
				return s.contains("requestResponsed(pic.png, 1)") && s.contains("requestResponsed(gone.png, 0)") && s.contains("addResTable(table.dat)");
			}
		}));
		assertArrayEquals(pic, cache.data("pic.png"));
		assertEquals(cache.getCacheFile("pic.png").getAbsolutePath(), cache.getFullPath("pic.png"));
		// A downloaded resource can be expired and is then gone, while a bundled one cannot be
		// expired.
		assertTrue(cache.expireResource("pic.png"));
		assertFalse(cache.existResource("pic.png"));
		assertFalse(cache.expireResource("placeholder.png"));
	}

	@Test
	public void scriptUpdateKeepsACurrentScriptAndTakesANewOne() throws Exception {
		startSplash(null);
		nextStarted();
		GameCache cache = EngineManager.getGameCache();
		assertArrayEquals(SCRIPT, cache.loadBytesWithKey(EngineConfig.SCRIPT_NAME));
		cache.checkScriptUpdate(null, launcher.splash.get()); // md5 matches
		nextStarted();
		launcher.server.failNext("/game/game.md5", 1, 500);
		cache.checkScriptUpdate(null, launcher.splash.get()); // md5 fails, the local script is there
		nextStarted();
		byte[] next = "main2()\n".getBytes(StandardCharsets.UTF_8);
		Files.write(new File(files, "game").toPath(), next);
		cache.checkScriptUpdate(EngineConfig.BASE_URL, launcher.splash.get()); // binary form
		launcher.canvas = Robolectric.buildActivity(CanvasActivity.class, nextStarted()).setup();
		assertArrayEquals(next, (byte[]) find(launcher.canvas.get().engine, "initialize").args[1]);
		List<String> got = new ArrayList<String>();
		for (String r : launcher.server.received()) if (r.startsWith("GET /game/")) got.add(r);
		// The expected fetches, in order, are md5 then game at first start, md5 only when it
		// matches, md5 only when it fails, and, in binary form, the game alone, signed with the
		// md5 of the script already held.
		assertEquals(Arrays.asList("GET /game/game.md5 ", "GET /game/game ", "GET /game/game.md5 ", "GET /game/game.md5 ",
				"GET /game/game sig=" + IOUtils.md5(SCRIPT)), got);
	}

	@Test
	public void md5FailureWithoutLocalScriptWarnsAndItsButtonQuits() throws Exception {
		// With the md5 fetch failing and no script on the device, a warning is expected. The wait
		// also requires potpLogined, so the login has happened before the dialog is checked.
		startSplash("/game/game.md5");
		assertTrue(waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && CanvasActivity.potpLogined;
			}
		}));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RR.getString("warning"), shadowOf(dialog).getTitle().toString());
		assertEquals(RR.getString("checkin_connection_fail"), shadowOf(dialog).getMessage().toString());
		assertEquals(RR.getString("base_ok"), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The OK button is expected to finish the splash and uninitialise the engine without
		// starting the game screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(launcher.splash.get().isFinishing());
		assertFalse(EngineManager.isInitialized());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void scriptDownloadFailureWithoutLocalScriptWarns() throws Exception {
		// A failed script download with no local script warns in the same way and starts nothing.
		startSplash("/game/game");
		assertTrue(waitFor(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null && CanvasActivity.potpLogined));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
