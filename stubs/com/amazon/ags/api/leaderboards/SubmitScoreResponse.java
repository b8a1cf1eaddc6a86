/* Stand-in for Amazon GameCircle's SubmitScoreResponse: the outcome of a score submission. */
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;

public class SubmitScoreResponse extends RequestResponse {
	private final String leaderboardId;
	private final long score;

	public SubmitScoreResponse(ErrorCode error, String leaderboardId, long score) {
		super(error);
		this.leaderboardId = leaderboardId;
		this.score = score;
	}

	public String getLeaderboardId() {
		return leaderboardId;
	}

	public long getScore() {
		return score;
	}
}
