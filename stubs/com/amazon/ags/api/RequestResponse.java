/* Stand-in for Amazon GameCircle's RequestResponse: the outcome of a game-service request. */
package com.amazon.ags.api;

public class RequestResponse {
	private final ErrorCode error;

	public RequestResponse(ErrorCode error) {
		this.error = error;
	}

	public ErrorCode getError() {
		return error;
	}

	public boolean isError() {
		return error != ErrorCode.NONE;
	}
}
