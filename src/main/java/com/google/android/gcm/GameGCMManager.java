/*
 * Registers the device with GCM and then with the game's server. initialize checks the device and
 * manifest, then requests a registration id; any failure is only logged. tryToRegisterOnServer
 * moves onto the UI thread, where AsyncTask expects to be started, and sends the id and user id
 * from a background task.
 */
package com.google.android.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvedex.base.EngineManager;
import com.jalvedex.utils.LogUtils;

public class GameGCMManager {
	
	static final String DISPLAY_MESSAGE_ACTION = "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";
	static final String EXTRA_MESSAGE = "message";
	public static final String SENDER_ID = "428534387699";
    /**
     * Non-null while a server registration is running, so at most one runs at a time.
     */
    static AsyncTask<Void, Void, Void> mRegisterTask;
    
    public static void initialize(Context ctx) {
    	try {
    		// Make sure the device has the proper dependencies.
            KKPGCMRegistrarBase.checkDevice(ctx);    		
            KKPGCMRegistrar.checkManifest(ctx);    		
            // Get GCM registration id
            KKPGCMRegistrar.register(ctx.getApplicationContext(), SENDER_ID);
    	} catch (Exception e) {
    		LogUtils.e("failed to initialize GCM: %s", e.toString());
    	}
    }
    
    public static void tryToRegisterOnServer(final Context context) {
        EngineManager.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tryToRegisterOnUIThread(context);
            }
        });
    }
    
    private static void tryToRegisterOnUIThread(final Context context) {
    	final int uid = KKPGCMRegistrar.getUserID(context);
        // Skipped when a task is running, when the server already has this device, or when no
        // positive user id is stored.
        if (mRegisterTask == null && !KKPGCMRegistrar.isRegisteredOnServer(context) && uid > 0) {
            mRegisterTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    LogUtils.w("trto register server: %s", KKPGCMRegistrar.getRegistrationId(context));
                    boolean registered = KKPServerUtilities.register(context, KKPGCMRegistrar.getRegistrationId(context), uid + "");
                    // A failed server registration also drops the GCM registration.
                    if (!registered) KKPGCMRegistrar.unregister(context);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                	// Clearing the field lets a later call try again.
                	mRegisterTask = null;
                }
            };
            mRegisterTask.execute(null, null, null);
        }    	
    }
    
}
