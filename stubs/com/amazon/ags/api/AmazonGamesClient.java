/*
 * Stand-in for Amazon GameCircle's AmazonGamesClient: no Amazon service. initialize() reports
 * onServiceReady at once, unless a test called failNextInitialize(reason), then that one
 * initialize reports onServiceNotReady(reason). The ready client stays until release().
 */
package com.amazon.ags.api;

import android.app.Activity;

import com.amazon.ags.api.leaderboards.LeaderboardsClient;

public class AmazonGamesClient {
	private static AmazonGamesClient instance;
	private static AmazonGamesStatus nextFailure;

	private final LeaderboardsClient leaderboardsClient = new LeaderboardsClient();

	private AmazonGamesClient() {
	}

	public static void initialize(Activity activity, AmazonGamesCallback callback) {
		AmazonGamesStatus failure = nextFailure;
		nextFailure = null;
		if (activity == null)
			failure = AmazonGamesStatus.CANNOT_INITIALIZE;
		if (failure != null) {
			callback.onServiceNotReady(failure);
			return;
		}
		if (instance == null)
			instance = new AmazonGamesClient();
		callback.onServiceReady(instance);
	}

	public static boolean isInitialized() {
		return instance != null;
	}

	public static void release() {
		instance = null;
	}

	public LeaderboardsClient getLeaderboardsClient() {
		return leaderboardsClient;
	}

	/** Test hook: the next initialize() reports onServiceNotReady(reason). */
	public static void failNextInitialize(AmazonGamesStatus reason) {
		nextFailure = reason;
	}
}
