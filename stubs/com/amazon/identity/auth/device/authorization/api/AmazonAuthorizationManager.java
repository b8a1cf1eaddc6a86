/*
 * Stand-in for Login with Amazon's AmazonAuthorizationManager: no Amazon account or sign-in
 * screen. The authorization state is kept in memory for the process. authorize() grants the
 * scopes asked for (onSuccess) unless a test called cancelNextAuthorization() (onCancel) or
 * failNextAuthorization(message) (onError). getProfile() answers the account set by
 * setAccount(userId, name, email) (default "local-user", "Local User", "") once "profile" is
 * authorized, else onError. clearAuthorizationState() forgets the authorization.
 */
package com.amazon.identity.auth.device.authorization.api;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.shared.APIListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AmazonAuthorizationManager {
	private static final Set<String> grantedScopes = new HashSet<String>();
	private static String userId = "local-user", name = "Local User", email = "";
	private static boolean cancelNext;
	private static String failNext;

	public AmazonAuthorizationManager(Context context, Bundle options) {
		if (context == null)
			throw new IllegalArgumentException("context must not be null");
	}

	public void authorize(String[] scopes, Bundle options, AuthorizationListener listener) {
		boolean cancel = cancelNext;
		String failure = failNext;
		cancelNext = false;
		failNext = null;
		if (cancel) {
			listener.onCancel(new Bundle());
		} else if (failure != null) {
			listener.onError(new AuthError(failure));
		} else {
			grantedScopes.addAll(Arrays.asList(scopes));
			listener.onSuccess(new Bundle());
		}
	}

	public void getProfile(APIListener listener) {
		if (!grantedScopes.contains("profile")) {
			listener.onError(new AuthError("profile scope not authorized"));
			return;
		}
		Bundle profile = new Bundle();
		profile.putString(AuthzConstants.PROFILE_KEY.USER_ID.val, userId);
		profile.putString(AuthzConstants.PROFILE_KEY.NAME.val, name);
		profile.putString(AuthzConstants.PROFILE_KEY.EMAIL.val, email);
		Bundle response = new Bundle();
		response.putBundle(AuthzConstants.BUNDLE_KEY.PROFILE.val, profile);
		listener.onSuccess(response);
	}

	public void clearAuthorizationState(APIListener listener) {
		grantedScopes.clear();
		if (listener != null)
			listener.onSuccess(new Bundle());
	}

	/** Test hook: the account getProfile answers with. */
	public static void setAccount(String accountUserId, String accountName, String accountEmail) {
		userId = accountUserId;
		name = accountName;
		email = accountEmail;
	}

	/** Test hook: the next authorize() is cancelled (onCancel). */
	public static void cancelNextAuthorization() {
		cancelNext = true;
	}

	/** Test hook: the next authorize() fails (onError with this message). */
	public static void failNextAuthorization(String message) {
		failNext = message;
	}
}
