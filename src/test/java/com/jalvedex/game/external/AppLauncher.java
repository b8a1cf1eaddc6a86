package com.jalvedex.game.external;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.jalvedex.base.EngineManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.GameEngine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import gameserver.StandInGameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does, under Robolectric, against the stand-in game server on
 * 127.0.0.1, and prints each step: {@code mvn -B test -Dtest=AppLauncher}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	public static final String SCRIPT = "-- the game's script, as the server holds it\nmain()\n";

	public StandInGameServer server;
	public ActivityController<SplashActivity> splash;
	public ActivityController<CanvasActivity> canvas;

	/** Runs the main looper, its clock following real time, until cond holds or timeoutMs passes. */
	public static boolean waitFor(long timeoutMs, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Advances the main looper's clock by 20 ms, so delayed main-thread work runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (cond.call()) return true;
			if (System.currentTimeMillis() > end) return false;
			// Real sleep lets the server and background threads make progress.
			Thread.sleep(20);
		}
	}

	/**
	 * Overridden in CanvasActivityTest to act between launch stages.
	 */
	public void step(String what) {
		System.out.println("[launcher] " + what);
	}

	/** Starts the server and SplashActivity and follows the login, the script check and the game screen. */
	public CanvasActivity start() throws Exception {
		File files = Files.createTempDirectory("game-files").toFile();
		Files.write(new File(files, "game").toPath(), SCRIPT.getBytes(StandardCharsets.UTF_8));
		server = new StandInGameServer(files);
		server.start(StandInGameServer.DEFAULT_HTTP_PORT, StandInGameServer.DEFAULT_POTP_PORT);
		step("stand-in game server on 127.0.0.1:8080 (HTTP), 127.0.0.1:1237 (POTP), files in " + files);
		final Application app = RuntimeEnvironment.getApplication();
		// the device's id, as a real device has one
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60");
		splash = Robolectric.buildActivity(SplashActivity.class).setup();
		step("SplashActivity started; engine initialized: " + EngineManager.isInitialized());
		final Intent[] next = new Intent[1];
		// The result is ignored; the null check below throws instead.
		waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(app).getNextStartedActivity();
				return next[0] != null;
			}
		});
		// The server's log is printed before the check, so a failed start still shows what reached
		// the server.
		for (String r : server.received()) step("server got: " + r);
		if (next[0] == null) throw new IllegalStateException("the game screen was not started");
		step("started: " + next[0].getComponent().getClassName());
		canvas = Robolectric.buildActivity(CanvasActivity.class, next[0]).setup();
		// start returns even if the login never came; the tests check that themselves.
		waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return find(canvas.get().engine, "call onPotpLogin") != null;
			}
		});
		step("POTP logged in: " + CanvasActivity.potpLogined + ", uid " + EngineManager.getGameSession().getUID());
		for (GameEngine.Call c : canvas.get().engine.calls) step("engine got: " + c);
		return canvas.get();
	}

	/**
	 * The first matching call, or null when none reached the engine.
	 */
	public static GameEngine.Call find(GameEngine engine, String name) {
		List<GameEngine.Call> all = findAll(engine, name);
		return all.isEmpty() ? null : all.get(0);
	}

	/** Each call of that name that reached the engine, in order. */
	public static List<GameEngine.Call> findAll(GameEngine engine, String name) {
		List<GameEngine.Call> all = new ArrayList<GameEngine.Call>();
		// calls is appended from other threads, so it is copied under its lock.
		synchronized (engine.calls) {
			for (GameEngine.Call c : engine.calls) {
				if (c.name.equals(name)) all.add(c);
			}
		}
		return all;
	}

	/** Finishes the game screen (which quits the game) and stops the server. */
	public void stop() {
		// Finishes only once, so a test that already finished the game screen is left alone.
		if (canvas != null && !canvas.get().isFinishing()) {
			canvas.get().finish();
			step("game finished; splash finishing: " + splash.get().isFinishing() + ", engine initialized: " + EngineManager.isInitialized());
		}
		// Destroys the engine even when no game screen was started, so the next test begins
		// uninitialized.
		if (EngineManager.isInitialized()) EngineManager.destroy();
		if (server != null) server.stop();
		step("server stopped");
	}

	@Test
	public void launch() throws Exception {
		try {
			start();
		} finally {
			stop();
		}
	}
}
