/* Stand-in for the Facebook Android SDK's DialogError: a dialog the stand-in could not run. */
package com.facebook.android;

public class DialogError extends Exception {
	public DialogError(String message) {
		super(message);
	}
}
