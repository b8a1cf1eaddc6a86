/* Stand-in for Amazon GameCircle's AGResponseCallback: receives a request's response. */
package com.amazon.ags.api;

public interface AGResponseCallback<T extends RequestResponse> {
	void onComplete(T result);
}
