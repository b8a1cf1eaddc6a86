/*
 * Stand-in for Google's GCM client (GCMRegistrar, see KKPGCMRegistrarBase), plus the project's
 * own user id: the uid the game server knows this device by, kept in SharedPreferences.
 * A different uid clears the registered-on-server state, so the device registers again.
 */
package com.google.android.gcm;

import android.content.Context;

public final class KKPGCMRegistrar extends KKPGCMRegistrarBase {
    private static final String PROPERTY_USER_ID = "userId";

    private KKPGCMRegistrar() {
    }

    public static void setUserID(Context context, int uid) {
        if (uid != getUserID(context))
            setRegisteredOnServer(context, false);
        prefs(context).edit().putInt(PROPERTY_USER_ID, uid).commit();
    }

    /** The uid, 0 when none. */
    public static int getUserID(Context context) {
        return prefs(context).getInt(PROPERTY_USER_ID, 0);
    }
}
