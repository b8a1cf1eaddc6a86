/*
 * Stand-in for Amazon GameCircle's LeaderboardsClient: keeps each leaderboard's best submitted
 * score and the last leaderboard shown, in memory. Requests fail (UNKNOWN_ERROR) while the
 * game client is released. Tests read the state through getBestScore / getShownLeaderboard.
 */
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
	private final Map<String, Long> bestScores = new HashMap<String, Long>();
	private String shownLeaderboard;

	public AGResponseHandle<SubmitScoreResponse> submitScore(String leaderboardId, long score) {
		ErrorCode error = ready(leaderboardId);
		if (error == ErrorCode.NONE) {
			Long best = bestScores.get(leaderboardId);
			if (best == null || score > best)
				bestScores.put(leaderboardId, score);
		}
		return new AGResponseHandle<SubmitScoreResponse>(new SubmitScoreResponse(error, leaderboardId, score));
	}

	public AGResponseHandle<RequestResponse> showLeaderboardOverlay(String leaderboardId) {
		ErrorCode error = ready(leaderboardId);
		if (error == ErrorCode.NONE)
			shownLeaderboard = leaderboardId;
		return new AGResponseHandle<RequestResponse>(new RequestResponse(error));
	}

	private static ErrorCode ready(String leaderboardId) {
		return AmazonGamesClient.isInitialized() && leaderboardId != null && leaderboardId.length() > 0
				? ErrorCode.NONE : ErrorCode.UNKNOWN_ERROR;
	}

	/** The best score submitted to the leaderboard, null when none. */
	public Long getBestScore(String leaderboardId) {
		return bestScores.get(leaderboardId);
	}

	/** The leaderboard last shown, null when none. */
	public String getShownLeaderboard() {
		return shownLeaderboard;
	}
}
