/*
 * Stand-in for Amazon GameCircle's AGResponseHandle: the stand-in answers every request at once,
 * so the handle already holds the response and hands it to the callback as soon as it is set.
 */
package com.amazon.ags.api;

public class AGResponseHandle<T extends RequestResponse> {
	private final T response;

	public AGResponseHandle(T response) {
		this.response = response;
	}

	public void setCallback(AGResponseCallback<T> callback) {
		if (callback != null)
			callback.onComplete(response);
	}
}
