/*
 * Runs the app's start-up in a fixed order. The engine comes first, and a failure there closes the
 * activity. Then come RR, the device and screen values kept in static fields for the rest of the
 * game, the optional Facebook log, push, the login and finally the script check.
 */
package com.jalvedex.game.external;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.dorvaren.facebook.Facebook;
import com.google.android.gcm.GameGCMManager;
import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;

/**
 * The launcher: sets the engine, the device values and push going, logs in to the social
 * server and checks the game script, which then starts {@link com.jalvedex.game.CanvasActivity}.
 */
public class SplashActivity extends Activity {
	public static String ANDROID_ID;
	public static String TELE_DEVICE_ID;
	public static String Social_Key;
	public static String Source;
	public static int WIDTH;
	public static int HEIGHT;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Engine setup comes first, and a failure returns at once, because later steps such as
		// getGameCache go through EngineManager.
		try {
			EngineManager.initialize(this);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to initialize the engine");
			finish();
			return;
		}
		RR.setup(this);
		ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// getDeviceId can throw, for example when the phone permission is missing. TELE_DEVICE_ID
		// then stays null and start-up goes on.
		try {
			TELE_DEVICE_ID = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			LogUtils.w("Failed to get the device id: %s", e);
		}
		Social_Key = EngineConfig.CONFIG.get("social_key");
		Source = EngineConfig.CONFIG.get("source");
		// WIDTH and HEIGHT are the display's pixel size at launch, in the orientation of that
		// moment.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		WIDTH = metrics.widthPixels;
		HEIGHT = metrics.heightPixels;
		if (EngineConfig.NEED_FB_LOG) {
			Facebook.initLogInstance(this, EngineConfig.FB_APP_ID);
		}
		GameGCMManager.initialize(this);
		URLLoginRequest.tryLogin();
		EngineManager.getGameCache().checkScriptUpdate(null, this);
	}
}
