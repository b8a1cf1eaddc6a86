/* Stand-in for Amazon GameCircle's AmazonGamesStatus: why the game service is not ready. */
package com.amazon.ags.api;

public enum AmazonGamesStatus {
	INITIALIZING, CANNOT_INITIALIZE, NOT_AUTHENTICATED, NOT_AUTHORIZED
}
