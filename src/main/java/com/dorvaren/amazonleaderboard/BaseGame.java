package com.dorvaren.amazonleaderboard;

import android.app.Activity;
import android.os.Bundle;

import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;
import com.amazon.identity.auth.device.shared.APIListener;
import com.jalvedex.base.EngineManager;

/**
 * Context, instance, helper and auth manager are static and shared by the whole process.
 */
public abstract class BaseGame implements AmazonGamesCallback {

	/* Debug tag to use when logging */
	private static final String TAG = "BaseGameActivity";

	//the application context
	protected static Activity context = null;
	//Instance
	protected static BaseGame instance = null;


	/** Helper */
	protected static GameHelper mHelper;

	static protected AmazonAuthorizationManager mAuthManager;

	/* The scopes used for the request */
	protected static final String[] APP_SCOPES = { "profile" };


	public class AuthListener implements AuthorizationListener {
		/* Authorization was completed successfully. */
		@Override
		public void onSuccess(Bundle response) {
			// A successful authorization goes back to the profile lookup, whose success leads to
			// login.
			mAuthManager.getProfile(new ProfileListener());
		}

		/* There was an error during the attempt to authorize the application. */
		@Override
		public void onError(final AuthError ae) {
			// Errors and cancels both report "cancle_login" to the engine.
			EngineManager.postDelayed(new Runnable() {

				@Override
				public void run() {
					Amazonleaderboard.canclelogin("cancle_login");
				}

			}, 0);
		}

		/* Authorization was cancelled before it could be completed. */
		@Override
		public void onCancel(Bundle cause) {
			EngineManager.postDelayed(new Runnable() {

				@Override
				public void run() {
					Amazonleaderboard.canclelogin("cancle_login");
				}

			}, 0);
		}
	}

	public class ProfileListener implements APIListener {
		/* The request to the Amazon Profile service was successful. */
		@Override
		public void onSuccess(Bundle response) {
			Bundle profileBundle = response.getBundle(AuthzConstants.BUNDLE_KEY.PROFILE.val);

			// A missing profile is treated as not yet authorized, so the "profile" scope is
			// requested. Success re-enters this listener through AuthListener.
			if (profileBundle == null) {
				EngineManager.postDelayed(new Runnable() {

					@Override
					public void run() {
						mAuthManager.authorize(APP_SCOPES, Bundle.EMPTY, instance.new AuthListener());

					}

				}, 0);
			} else {
				EngineManager.postDelayed(new Runnable() {

					@Override
					public void run() {
						Amazonleaderboard.login("amazon_callback");

					}

				}, 0);
			}
		}

		/* There was an error during the attempt to get the profile. */
		@Override
		public void onError(AuthError ae) {
			// A failed profile lookup also falls back to authorization rather than failing the
			// login.
			EngineManager.postDelayed(new Runnable() {

				@Override
				public void run() {
					mAuthManager.authorize(APP_SCOPES, Bundle.EMPTY, instance.new AuthListener());
				}

			}, 0);
		}
	}


	/**
	 * Creates the game helper.
	 */
	public static GameHelper getGameHelper() {
		if (mHelper == null) {
			mHelper = new GameHelper(context);
		}
		return mHelper;
	}



	protected BaseGame() {

		super();
	}

	/**
	 * Sets up the helper on first use and attempts to connect to the service.
	 */
	protected void initHelper(Activity activity) {
		context = activity;
		// Setup runs once per process; later calls only replace the context and call onStart.
		if (mHelper ==null) {
			getGameHelper();

			// instance must already be assigned, since it is passed as the service callback.
			mHelper.setup(instance);
		}
		mHelper.onStart(context);
	}

	/**
	 * Returns whether or not the user is signed in. This method delegates
	 * directly to {@link GameHelper#isSignedIn}.
	 @return The if is sign in.
	 */
	protected boolean isSignedIn() {
		return mHelper.isSignedIn();
	}

	/**
	 * Starts a user-initiated sign in flow. This should be called when the user
	 * clicks on a "Sign In" button. As a result, authentication/consent dialogs
	 * may show up.
	 */
	protected void beginUserInitiatedSignIn() {
		// start the sign-in flow
		mHelper.beginUserInitiatedSignIn();
	}


}
