/* Stand-in for Login with Amazon's AuthError: why an authorization or profile request failed. */
package com.amazon.identity.auth.device;

public class AuthError extends Exception {
	private static final long serialVersionUID = 1L;

	public AuthError(String message) {
		super(message);
	}
}
