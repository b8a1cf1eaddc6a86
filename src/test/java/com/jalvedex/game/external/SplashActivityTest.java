/*
 * Runs the whole launch through AppLauncher and checks where it ends. The engine's initialize call
 * must have received the script bytes the server served, the script must have got onPotpLogin, the
 * login flag must be set, and the server must have seen a POTP 600 message. tearDown always stops
 * the launcher.
 */
package com.jalvedex.game.external;

import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.GameEngine;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	private final AppLauncher launcher = new AppLauncher();

	@After
	public void tearDown() {
		launcher.stop();
	}

	@Test
	public void startEndsInGameScreenWithUpdatedScriptAndPotpLogin() throws Exception {
		CanvasActivity game = launcher.start();
		GameEngine.Call init = AppLauncher.find(game.engine, "initialize");
		assertNotNull(init);
		// The second argument of initialize carries the script as bytes, compared with SCRIPT
		// encoded as UTF-8.
		assertArrayEquals(AppLauncher.SCRIPT.getBytes(StandardCharsets.UTF_8), (byte[]) init.args[1]);
		assertNotNull(AppLauncher.find(game.engine, "call onPotpLogin"));
		assertTrue(CanvasActivity.potpLogined);
		assertTrue(launcher.server.received().toString().contains("POTP 600"));
	}
}
