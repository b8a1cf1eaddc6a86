/* Stand-in for Amazon GameCircle's AmazonGamesCallback: told whether the game service came up. */
package com.amazon.ags.api;

public interface AmazonGamesCallback {
	void onServiceReady(AmazonGamesClient client);

	void onServiceNotReady(AmazonGamesStatus reason);
}
