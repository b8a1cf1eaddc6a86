/*
 * Handles GCM service callbacks and turns pushed messages into status bar notifications. The
 * payload extra is a JSON array of [title, content] arrays, shown only when the message's
 * collapse_key equals COLLAPSE_KEY followed by the appid from the game.config asset.
 * Unregistration also removes the device from the game's server when it was registered there.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.jalvedex.base.GameConstants;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class KKPGCMIntentService extends KKPGCMBaseIntentService {

    @SuppressWarnings("hiding")
    private static final String TAG = "GCMIntentService";
    
    public static String COLLAPSE_KEY = "dorvaren_game_notify";

    public KKPGCMIntentService() {
        // Gives the base service the same sender id that GameGCMManager registers with.
        super(GameGCMManager.SENDER_ID);
    }

    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
    }

    /**
     * Method called on device un registred
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
        if (KKPGCMRegistrar.isRegisteredOnServer(context)) {
            KKPServerUtilities.unregister(context, registrationId);
        }
    }

    /**
     * Method called on Receiving a new message
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
        generateNotification(context, intent.getExtras());
    }

    /**
     * Method called on receiving a deleted message
     * */
    @Override
    protected void onDeletedMessages(Context context, int total) {

    }

    /**
     * Method called on Error
     * */
    @Override
    public void onError(Context context, String errorId) {
    	
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Create a notification to inform the user that server has sent a message.
     */

    private void generateNotification(Context context, Bundle bundle) {
		try {
			LogUtils.w("get bundle : %s %s", bundle.toString(), COLLAPSE_KEY);
			String collapse = bundle.getString("collapse_key");
			JSONArray messages = new JSONArray(bundle.getString("payload"));

			// appid comes from the bundled config and defaults to 0; with appid 42 the expected
			// key is "dorvaren_game_notify42".
			int appid = LangUtils.intValue(IOUtils.mapFromStream(context.getAssets().open("game.config"), null).get("appid"), 0);
			String currentKey = COLLAPSE_KEY + appid;

			// An empty payload or a key meant for another app produces no notification.
			if (messages.length() != 0 && currentKey.equals(collapse)) {
				for(int i=0; i<messages.length(); i++) {
					// Each element must itself be a JSON array; anything else throws here and the
					// remaining messages are skipped.
					JSONArray message = (JSONArray)messages.get(i);
					parseMessage(context, message);					
				}
			}
		} catch (Exception e) {
			// A missing payload, bad JSON or unreadable config ends here, with a log entry and no
			// notification.
			LogUtils.w(e, "failed in showNotification");
		}
    }

	/**
	 * Index 0 is the title and index 1 the text; tapping the notification opens the app's launch
	 * activity in a new task.
	 */
	public static void parseMessage(Context context, JSONArray message) throws JSONException {
		String title = message.getString(0);
		String content = message.getString(1);
		int number = 0;
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent, updated in place.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		GameConstants.showStatusBarNotification(context, title, content, number, contentIntent, 1);
	}
}
