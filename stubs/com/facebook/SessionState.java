/* Stand-in for the Facebook Android SDK's SessionState: the states a stand-in Session goes through. */
package com.facebook;

public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENED,
	CLOSED
}
