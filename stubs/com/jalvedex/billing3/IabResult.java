/* Stand-in for the Google Play in-app billing helper's IabResult: a response code (0 = OK) and a message. */
package com.jalvedex.billing3;

public class IabResult {
	public static final int OK = 0;
	public static final int NOT_PAID = 1;
	public static final int ERROR = 6;
	
	private final int response;
	private final String message;
	
	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}
	
	public int getResponse() {
		return response;
	}
	
	public String getMessage() {
		return message;
	}
	
	public boolean isSuccess() {
		return response == OK;
	}
	
	public boolean isFailure() {
		return !isSuccess();
	}
	
	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
