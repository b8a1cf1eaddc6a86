/*
 * Robolectric tests of push registration. After login the app registers a GCM id and the game
 * server records it. Pushed messages become notifications that open the splash screen, and
 * unregistering removes the id again. When the server refuses the uid, the app drops its id.
 * Robolectric only records the intents the app sends to its GCM intent service, so runService
 * replays them.
 */
package com.google.android.gcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.jalvedex.base.EngineManager;
import com.jalvedex.game.external.AppLauncher;
import com.jalvedex.game.external.SplashActivity;

import java.util.concurrent.Callable;

import gameserver.StandInGameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameGCMManagerTest {
	private final AppLauncher launcher = new AppLauncher();
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = app.getSystemService(NotificationManager.class);

	@Before
	public void setUp() {
		// a task of an earlier test whose onPostExecute never ran on the main looper would block registration
		GameGCMManager.mRegisterTask = null;
	}

	@After
	public void tearDown() throws Exception {
		// Waits up to 20 seconds for the registration task to finish; the result is not asserted.
		AppLauncher.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return GameGCMManager.mRegisterTask == null;
			}
		});
		launcher.stop();
	}

	/** Runs the intents the app sent to its GCM service, as the system does. */
	private void runService() {
		Intent i;
		// getNextStartedService removes each recorded intent, so the loop ends once the queue is
		// empty. Each intent runs in a freshly created service.
		while ((i = shadowOf(app).getNextStartedService()) != null)
			Robolectric.buildIntentService(KKPGCMIntentService.class, i).create().handleIntent();
	}

	private void push(String key, String payload) {
		Bundle b = new Bundle();
		b.putString("collapse_key", key);
		b.putString("payload", payload);
		// This plays the part of GCM delivering a message; runService then makes the service
		// handle it.
		KKPGCMRegistrar.deliverMessage(app, b);
		runService();
	}

	private String log() {
		return launcher.server.received().toString();
	}

	@Test
	public void registersAfterLoginShowsMessagesAndUnregisters() throws Exception {
		launcher.start();
		final String regId = KKPGCMRegistrar.getRegistrationId(app);
		// The id is built from the sender id and the package name.
		assertEquals("reg-" + GameGCMManager.SENDER_ID + "-" + app.getPackageName(), regId);
		assertTrue(AppLauncher.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return launcher.server.isPushRegistered(regId);
			}
		}));
		// uid 1001 is the user the launched game logs in as. log() is passed as the message so
		// that a failure shows the whole request log.
		assertTrue(log(), log().contains("POST /social/gcm_register regId=" + regId + "&uid=1001&app="));
		// Drains the intents queued by registration, so each later push handles only its own
		// message.
		runService();

		push("dorvaren_game_notify1", "[[\"Hello\",\"Come back\"]]");
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Come back", n.tickerText);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
		nm.cancelAll();
		// The same payload under collapse key notify2 posts no notification.
		push("dorvaren_game_notify2", "[[\"Hello\",\"Come back\"]]");
		assertEquals(0, shadowOf(nm).size());

		KKPGCMRegistrar.unregister(app);
		runService();
		assertFalse(launcher.server.isPushRegistered(regId));
		assertFalse(KKPGCMRegistrar.isRegisteredOnServer(app));
		// Splitting and subtracting one counts occurrences. "gcm_unregister" does not contain
		// "gcm_register", so this counts registrations only: exactly one.
		assertEquals(1, log().split("gcm_register").length - 1);
	}

	@Test
	public void refusedRegistrationUnregisters() throws Exception {
		// Here the server, engine and GCM manager are set up by hand instead of through
		// launcher.start, so no login runs and uid 4242 can be set directly.
		launcher.server = new StandInGameServer(app.getCacheDir());
		launcher.server.start(StandInGameServer.DEFAULT_HTTP_PORT, StandInGameServer.DEFAULT_POTP_PORT);
		EngineManager.initialize(app);
		GameGCMManager.initialize(app);
		KKPGCMRegistrar.setUserID(app, 4242); // a uid the server does not know
		GameGCMManager.tryToRegisterOnServer(app);
		assertTrue(AppLauncher.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				// An empty registration id shows the app dropped its id after the refusal.
				return KKPGCMRegistrar.getRegistrationId(app).isEmpty();
			}
		}));
		runService();
		assertTrue(log(), log().contains("gcm_register"));
		// Dropping the id after a refusal sends no gcm_unregister request to the server.
		assertFalse(log(), log().contains("gcm_unregister"));
	}
}
