/*
 * Checks the game screen from launch to quit. This covers the initialize arguments it passes to
 * the script, the order in which lifecycle, sound and notification calls reach the engine, that
 * the back key leaves the screen open, and that finish tears the engine, billing and analytics
 * down. It also checks that script menus become options-menu items that call their functions.
 * Finally, it checks that server messages reach the script only for the engine's room and that a
 * closed connection is reported. The launcher subclass hooks into each start-up step to change the
 * orientation in the window between engine initialisation and the game screen's creation.
 */
package com.jalvedex.game;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SubMenu;

import com.appflood.AppFlood;
import com.flurry.android.FlurryAgent;
import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.game.external.AppLauncher;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import static com.jalvedex.game.external.AppLauncher.find;
import static com.jalvedex.game.external.AppLauncher.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CanvasActivityTest {
	// once SplashActivity has read game.config: an orientation other than the default, for the game screen to start with
	private final AppLauncher launcher = new AppLauncher() {
		@Override
		public void step(String what) {
			super.step(what);
			if (EngineManager.isInitialized() && canvas == null) {
				EngineConfig.ORIENTATION = 0;
			}
		}
	};

	@After
	public void tearDown() {
		launcher.stop();
	}

	@Test
	public void gameScreenStartsTheScriptPassesItsLifecycleOnAndQuitsTheGame() throws Exception {
		// Started on its own, without the splash having set up the engine, the game screen is
		// expected to finish straight away.
		assertTrue(Robolectric.buildActivity(CanvasActivity.class).create().get().isFinishing());
		CanvasActivity game = launcher.start();
		DisplayMetrics m = new DisplayMetrics();
		game.getWindowManager().getDefaultDisplay().getMetrics(m);
		Object[] init = find(game.engine, "initialize").args;
		// The initialize arguments are 0, the script bytes, the display width and height, and the
		// game id times 100; a GAMEID of 5, for example, would give 500.
		assertEquals(Arrays.asList(0, m.widthPixels, m.heightPixels, EngineConfig.GAMEID * 100), Arrays.asList(init[0], init[2], init[3], init[4]));
		assertArrayEquals(AppLauncher.SCRIPT.getBytes(StandardCharsets.UTF_8), (byte[]) init[1]);
		assertEquals("demo-flurry-key", FlurryAgent.activeKey);
		assertEquals("demo-appflood-id", AppFlood.appId);

		NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posts notification 7 so the check below can show that resuming clears it.
		nm.notify(7, new Notification());
		game.engine.calls.clear();
		launcher.canvas.windowFocusChanged(true).pause().resume().windowFocusChanged(false);
		// Pausing forwards onpause before pausing sound. Resuming clears notifications and calls
		// onresume before resuming sound, and each focus change passes 1 or 0.
		assertEquals("[call onfocuschanged(1), call onpause(), pauseSound(), clearNotification(), call onresume(), resumeSound(), call onfocuschanged(0)]",
				game.engine.calls.toString());
		assertEquals(0, shadowOf(nm).size());
		// A full back key press, down then up, must not finish the activity.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(game.isFinishing());

		assertTrue(game.engine.ticks > 0);
		assertNotNull(PPYBillingManager.getBilling());
		// After finish the engine is expected to have run cleanup, the splash to be finishing, the
		// engine uninitialised, and billing and Flurry cleared.
		game.finish(); // joins the tick thread
		assertNotNull(find(game.engine, "cleanup"));
		assertTrue(launcher.splash.get().isFinishing());
		assertFalse(EngineManager.isInitialized());
		assertNull(PPYBillingManager.getBilling());
		assertNull(FlurryAgent.activeKey);
	}

	@Test
	public void scriptMenusShowAsItemsAndCallTheirActions() throws Exception {
		CanvasActivity game = launcher.start();
		// "More" has no function of its own and only holds the Help submenu; top-level items keep
		// the order in which they were added.
		PPYMenu more = new PPYMenu("More", 0, null);
		more.addSub(new PPYMenu("Help", 0, new ObjNative("help")));
		game.addMenu(new PPYMenu("Invite", 0, new ObjNative("invite")));
		game.addMenu(more);
		Menu menu = new RoboMenu(game);
		assertTrue(game.onPrepareOptionsMenu(menu));
		SubMenu sub = menu.getItem(1).getSubMenu();
		assertEquals(Arrays.asList("Invite", "More", "Help"),
				Arrays.asList(menu.getItem(0).getTitle().toString(), menu.getItem(1).getTitle().toString(), sub.getItem(0).getTitle().toString()));
		game.onOptionsItemSelected(sub.getItem(0));
		game.onOptionsItemSelected(menu.getItem(0));
		assertNotNull(find(game.engine, "callfunc help"));
		assertNotNull(find(game.engine, "callfunc invite"));
		// Once the menus are cleaned, onPrepareOptionsMenu returns false, so no options menu is
		// shown.
		game.cleanMenu();
		assertFalse(game.onPrepareOptionsMenu(menu));
	}

	@Test
	public void roomMessagesReachTheScriptOnlyForItsRoomAndALostPotpIsReported() throws Exception {
		final CanvasActivity game = launcher.start();
		// Message type 22 carries a room number in position 1; only the one for the engine's room
		// is expected to reach handleGameScript.
		launcher.server.send(new Vector<Object>(Arrays.asList(22, game.engine.room + 1, "other room")));
		launcher.server.send(new Vector<Object>(Arrays.asList(22, game.engine.room, "our room")));
		assertTrue(waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return find(game.engine, "handleGameScript") != null;
			}
		}));
		Vector<?> got = (Vector<?>) find(game.engine, "handleGameScript").args[0];
		assertEquals(game.engine.room, got.get(1));
		// Closing the server side should make the engine call onPotpLost and clear the static
		// potpLogined flag.
		launcher.server.closeConnections();
		assertTrue(waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return find(game.engine, "call onPotpLost") != null;
			}
		}));
		assertFalse(CanvasActivity.potpLogined);
	}
}
