package com.dorvaren.amazonleaderboard;

import android.app.Activity;
import android.content.Intent;

import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.jalvedex.utils.LogUtils;

/**
 * Signs the player in to Amazon GameCircle for the game: initializes the games client and
 * passes its answer on to the game's callback. Once the player asked to sign in, the helper
 * signs in again on each onStart while signed out (e.g. after the service asked for a reconnect).
 */
public class GameHelper {
	/** onActivityResult request code of the leaderboard screen. */
	private static final int RC_LEADERBOARD = 9001;
	/** Result code by which the service asks the game to reconnect. */
	private static final int RESULT_RECONNECT_REQUIRED = 10001;

	public LeaderboardsClient mLeaderboardsClient;

	private Activity mActivity;
	private AmazonGamesCallback mCallback;
	private AmazonGamesClient mClient;
	private boolean mConnectOnStart = false;
	private boolean mConnecting = false;

	private final AmazonGamesCallback mClientCallback = new AmazonGamesCallback() {
		@Override
		public void onServiceReady(AmazonGamesClient client) {
			mConnecting = false;
			mClient = client;
			mLeaderboardsClient = client.getLeaderboardsClient();
			LogUtils.d("GameCircle ready");
			if (mCallback != null)
				mCallback.onServiceReady(client);
		}

		@Override
		public void onServiceNotReady(AmazonGamesStatus reason) {
			mConnecting = false;
			mClient = null;
			mLeaderboardsClient = null;
			LogUtils.w("GameCircle not ready: %s", reason);
			if (mCallback != null)
				mCallback.onServiceNotReady(reason);
		}
	};

	public GameHelper(Activity activity) {
		mActivity = activity;
	}

	public void setup(AmazonGamesCallback callback) {
		mCallback = callback;
	}

	public void onStart(Activity activity) {
		mActivity = activity;
		if (mConnectOnStart && !isSignedIn())
			connect();
	}

	public boolean isSignedIn() {
		return mClient != null && AmazonGamesClient.isInitialized();
	}

	public void beginUserInitiatedSignIn() {
		mConnectOnStart = true;
		if (isSignedIn()) {
			if (mCallback != null)
				mCallback.onServiceReady(mClient);
		} else {
			connect();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_LEADERBOARD && resultCode == RESULT_RECONNECT_REQUIRED) {
			LogUtils.d("GameCircle asked to reconnect");
			signOut();
		}
	}

	private void connect() {
		if (mConnecting)
			return;
		mConnecting = true;
		AmazonGamesClient.initialize(mActivity, mClientCallback);
	}

	private void signOut() {
		if (mClient != null)
			AmazonGamesClient.release();
		mClient = null;
		mLeaderboardsClient = null;
	}
}
