/*
 * Connects the game engine to Amazon GameCircle leaderboards through static entry points that
 * share one singleton, one helper and one games client. register asks the authorization manager
 * for the profile, and the listeners in BaseGame then either authorize or call login. login stores
 * the engine's callback name and starts sign-in through the helper; onServiceReady stores the
 * leaderboards client and fires that callback once. submitScore and openLeaderboard do nothing
 * until that client is set. The status field links login with onActivityResult so that sign-in can
 * restart after a reconnect result.
 */
package com.dorvaren.amazonleaderboard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.RequestResponse;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.jalvedex.base.EngineManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.utils.LangUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class Amazonleaderboard extends BaseGame {

	static final String LOGIN_CANCLE = "login_cancle";
	/**
	 * Key under which login stores its callback name in the callback map.
	 */
	static final String LOGIN_CALLBACK = "login_callback";
	static final int REQUEST_LEADERBOARD = 9001;
	/**
	 * Maps a key to the engine function name to call; response removes the entry, so each stored
	 * callback fires at most once.
	 */
	public static Map<String, String> callback = new HashMap<String, String>();
	/**
	 * 1 after a reconnect result, 2 once login has re-initialized the helper; onActivityResult
	 * turns 2 back into 0.
	 */
	static int status = 0;
	static AmazonGamesClient agsClient = null;

	/**
	 * Nothing happens without a current activity; otherwise the helper is re-bound to that
	 * activity and onActivityResult is handed to the activity so its results reach this class.
	 */
	static public void init() {
		if (CanvasActivity.instance != null) {
			if (instance == null) {
				instance = new Amazonleaderboard();
			}
			instance.initHelper(CanvasActivity.instance);

			try {
				// The parameter types must match onActivityResult exactly, or the lookup throws
				// and activity results are never forwarded.
				final Method m = Amazonleaderboard.class.getDeclaredMethod(
						"onActivityResult", new Class[] { int.class, int.class, Intent.class });
				CanvasActivity.instance.addResultReceiver(m);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	static public void register() {
		if (CanvasActivity.instance != null) {
			// An existing leaderboards client means the player is already connected, so the engine
			// is told at once; the profile check below still runs if the games client is not
			// initialized.
			if (mHelper != null && mHelper.mLeaderboardsClient != null) {
				EngineManager.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (CanvasActivity.instance != null) {
							CanvasActivity.instance.engine.call("amazon_callback", null);
						}

					}

				}, 0);
			}
			if (instance == null) {
				instance = new Amazonleaderboard();
			}
			try {
				// The profile lookup starts only when no games client exists; ProfileListener then
				// calls login or requests authorization.
				if (!AmazonGamesClient.isInitialized()) {
					if (CanvasActivity.instance != null) {
					    mAuthManager = new AmazonAuthorizationManager(CanvasActivity.instance, Bundle.EMPTY);
					    mAuthManager.getProfile(instance.new ProfileListener());
					}
				}
			} catch (IllegalArgumentException e) {
				// An IllegalArgumentException thrown during this setup is reported to the engine
				// as a cancelled login.
				canclelogin("cancle_login");
			}
		}
	}

	/**
	 * Posts the named engine function with no arguments; a null name does nothing.
	 */
	static public void canclelogin(final String inputCallback) {
		if (inputCallback != null) {
			EngineManager.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (CanvasActivity.instance != null) {
						CanvasActivity.instance.engine.call(inputCallback, null);
					}

				}

			}, 0);
		}

	}

	/**
	 * Without a stored entry for the key nothing is posted, and a second call for the same key
	 * does nothing until login stores a name again.
	 */
	public static void response(final String inputCallback, final Object[] result) {
		final String back = callback.remove(inputCallback);
		if (back != null) {
			EngineManager.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (CanvasActivity.instance != null) {
						CanvasActivity.instance.engine.call(LangUtils.utf8_decode(back), result);
					}

				}

			}, 0);
		}
	}

	/**
	 * Overwrites any pending login callback. With status 1 (after a reconnect result) the helper
	 * is re-initialized and status becomes 2, so the next onActivityResult starts sign-in;
	 * otherwise sign-in starts right away.
	 */
	static public void login(String inputCallback) {
		callback.put(LOGIN_CALLBACK, inputCallback);
		init();
		if (status == 1) {
			instance.initHelper(CanvasActivity.instance);
			status = 2;
		} else {
			instance.beginUserInitiatedSignIn();
		}
	}


	/**
	 * Both arguments arrive as UTF-8 bytes; the score must parse as a long, e.g. "1500" gives
	 * 1500, and a non-number throws NumberFormatException to the caller. A successful submit opens
	 * the overlay for the same leaderboard.
	 */
	static public void submitScore(final byte[] leaderboardId, byte[] scoreStr) {
		if (mHelper != null && mHelper.mLeaderboardsClient != null) {
			final LeaderboardsClient lbClient = mHelper.mLeaderboardsClient;
			long score = Long.parseLong(LangUtils.utf8_decode(scoreStr));
			final AGResponseHandle<SubmitScoreResponse> handle = 
					lbClient.submitScore(LangUtils.utf8_decode(leaderboardId), score);

			handle.setCallback(new AGResponseCallback<SubmitScoreResponse>() {
				@Override
				public void onComplete(SubmitScoreResponse result) {
					switch (result.getError()) {
					case UNKNOWN_ERROR:
						break;
					}
					if (!result.isError()) 
						openLeaderboard(leaderboardId);
					}
			});
		}
	}

	public static void openLeaderboard(final byte[] leaderboardId) {
		if (mHelper != null && mHelper.mLeaderboardsClient != null) {
			LeaderboardsClient lbClient = mHelper.mLeaderboardsClient;
			final AGResponseHandle<RequestResponse> handle = lbClient.showLeaderboardOverlay(LangUtils.utf8_decode(leaderboardId));
			handle.setCallback( new AGResponseCallback<RequestResponse>() {
				@Override
                public void onComplete(RequestResponse result) {
                    if (result.isError()) {
                        Log.i("openLeaderboard",  "onShowLeaderBoardOverlay - onComplete: Show LeaderBoard Request Failed!");
                    }
                }
			});
		}
	}
	
	/**
	 * Clearing the leaderboards client makes submitScore and openLeaderboard no-ops until
	 * onServiceReady runs again.
	 */
	public static void logout() {
		if (agsClient != null) {
			AmazonGamesClient.release();
			agsClient = null;
			if (mHelper != null) mHelper.mLeaderboardsClient = null;
		}
	}

	/**
	 * mHelper is used without a null check; init creates it before this method is handed to the
	 * activity. Trace: login with status 1 sets 2, the next result goes to the helper, then
	 * sign-in starts and status returns to 0.
	 */
	public static void onActivityResult(int request, int response, Intent data) {
		Log.d("11","onActivityResult" + request + "  response: " + response + "  data:" + data);
		// 10001: result code asking for a reconnect
		if (request == REQUEST_LEADERBOARD && response == 10001) {
			status = 1;
		}
		mHelper.onActivityResult(request, response, data);
		Log.d("11","status:" + status);
		if (status == 2) {
			instance.beginUserInitiatedSignIn();
			status = 0;
		}

	}


	@Override
	public void onServiceNotReady(AmazonGamesStatus reason) {
		Message msg = new Message();

		switch (reason) {
		case CANNOT_INITIALIZE:
			msg.obj = "Can not initialize Amazon Game Services";
			break;
		case INITIALIZING:
			msg.obj = "Initializing Amazon Game Services";
			break;
		case NOT_AUTHENTICATED:
			msg.obj = "The Device does not registered with an account";
			break;
		case NOT_AUTHORIZED:
			msg.obj = "Not authorized to use Amazon Game Services";
			break;
		}
	}

	/* (non-Javadoc)
	 * @see com.amazon.ags.api.AmazonGamesCallback#onServiceReady(com.amazon.ags.api.AmazonGamesClient)
	 */
	@Override
	public void onServiceReady(AmazonGamesClient amazonGamesClient) {
		// Storing the leaderboards client enables scores, and response then fires the pending
		// login callback with no result arguments.
		agsClient = amazonGamesClient;
		mHelper.mLeaderboardsClient = amazonGamesClient.getLeaderboardsClient();

		response(LOGIN_CALLBACK, null);
	}
}
