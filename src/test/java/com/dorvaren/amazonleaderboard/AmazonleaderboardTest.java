/*
 * Robolectric tests that make the Amazonleaderboard calls a script would make, then check what
 * reaches the script engine, the games client and the leaderboard. Each test launches the game
 * through AppLauncher. tearDown clears the authorization state, releases the games client and
 * resets the static fields of Amazonleaderboard and BaseGame, so one test's login cannot carry
 * over into the next.
 */
package com.dorvaren.amazonleaderboard;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.external.AppLauncher;
import com.jalvedex.utils.LangUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AmazonleaderboardTest {
	private final AppLauncher launcher = new AppLauncher();
	private CanvasActivity game;

	@Before
	public void setUp() throws Exception {
		game = launcher.start();
	}

	@After
	public void tearDown() {
		new AmazonAuthorizationManager(game, null).clearAuthorizationState(null);
		AmazonGamesClient.release();
		// These fields are static and outlive the activity, so each must be reset by hand.
		Amazonleaderboard.agsClient = null;
		Amazonleaderboard.callback.clear();
		Amazonleaderboard.status = 0;
		BaseGame.instance = null;
		BaseGame.mHelper = null;
		BaseGame.mAuthManager = null;
		BaseGame.context = null;
		launcher.stop();
	}

	private boolean called(final String func) throws Exception {
		// The script callback comes back asynchronously, so this polls for up to 20 seconds until
		// the engine records a call to func.
		return AppLauncher.waitFor(20000, () -> AppLauncher.find(game.engine, "call " + func) != null);
	}

	@Test
	public void registerSubmitReconnectAndLogout() throws Exception {
		Amazonleaderboard.submitScore(LangUtils.utf8_encode("high"), LangUtils.utf8_encode("1")); // before any login: nothing to send to
		Amazonleaderboard.register();
		assertTrue(called("amazon_callback"));
		Amazonleaderboard.submitScore(LangUtils.utf8_encode("high"), LangUtils.utf8_encode("1234"));
		// mLeaderboardsClient is set only in GameHelper's onServiceReady, so reading from it here
		// also shows the login completed.
		assertEquals(Long.valueOf(1234), BaseGame.mHelper.mLeaderboardsClient.getBestScore("high"));
		assertEquals("high", BaseGame.mHelper.mLeaderboardsClient.getShownLeaderboard());
		// 9001 and 10001 are GameHelper's RC_LEADERBOARD and RESULT_RECONNECT_REQUIRED, so the
		// helper signs out and releases the client.
		shadowOf(game).callOnActivityResult(9001, 10001, null);
		assertFalse(AmazonGamesClient.isInitialized());
		// Clearing the recorded calls keeps the next called() from matching the first login's
		// callback.
		game.engine.calls.clear();
		Amazonleaderboard.register();
		assertTrue(called("amazon_callback"));
		assertTrue(AmazonGamesClient.isInitialized());
		Amazonleaderboard.logout();
		assertFalse(AmazonGamesClient.isInitialized());
	}

	@Test
	public void cancelledOrFailedAuthorizationCallsCancelLogin() throws Exception {
		AmazonAuthorizationManager.cancelNextAuthorization();
		Amazonleaderboard.register();
		// The script function is named "cancle_login", spelled that way.
		assertTrue(called("cancle_login"));
		game.engine.calls.clear();
		AmazonAuthorizationManager.failNextAuthorization("no account");
		Amazonleaderboard.register();
		assertTrue(called("cancle_login"));
		// Neither the cancel nor the failure reached amazon_callback or left the client
		// initialized.
		assertNull(AppLauncher.find(game.engine, "call amazon_callback"));
		assertFalse(AmazonGamesClient.isInitialized());
	}
}
