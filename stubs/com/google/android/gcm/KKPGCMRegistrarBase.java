/*
 * Stand-in for Google's GCM client (GCMRegistrar) and the push service behind it: no Google
 * service. register() makes the registration id "reg-" + sender ids (comma-joined) + "-" + the
 * app package at once, keeps it in SharedPreferences and hands it to the app's
 * KKPGCMIntentService (onRegistered); unregister() forgets it (onUnregistered with the old id).
 * Test hooks: failNextRegistration(errorId) makes the next register() report that error;
 * deliverMessage(context, extras) hands a push message (collapse_key, payload, ...) to the service.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

public class KKPGCMRegistrarBase {
    static final String PREFERENCES = "com.google.android.gcm";
    static final String SERVICE_CLASS = "com.google.android.gcm.KKPGCMIntentService";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";
    private static String nextError;

    protected KKPGCMRegistrarBase() {
    }

    public static void checkDevice(Context context) {
        // the stand-in service runs on every device
    }

    public static void checkManifest(Context context) {
        // the stand-in needs no manifest entries beyond the service
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(KKPGCMBaseIntentService.ACTION_REGISTRATION);
        String error = nextError;
        nextError = null;
        if (error == null && (senderIds == null || senderIds.length == 0))
            error = KKPGCMBaseIntentService.ERROR_INVALID_SENDER;
        if (error != null) {
            intent.putExtra(KKPGCMBaseIntentService.EXTRA_ERROR, error);
        } else {
            String regId = "reg-" + TextUtils.join(",", senderIds) + "-" + context.getPackageName();
            if (!regId.equals(getRegistrationId(context)))
                setRegisteredOnServer(context, false);
            prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
            intent.putExtra(KKPGCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
        }
        startService(context, intent);
    }

    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        prefs(context).edit().putString(PROPERTY_REG_ID, "").commit();
        startService(context, new Intent(KKPGCMBaseIntentService.ACTION_REGISTRATION)
                .putExtra(KKPGCMBaseIntentService.EXTRA_UNREGISTERED, regId));
    }

    /** The registration id, "" when not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    /** Test hook: the push service delivers a message with these extras to the app's service. */
    public static void deliverMessage(Context context, Bundle extras) {
        startService(context, new Intent(KKPGCMBaseIntentService.ACTION_MESSAGE).putExtras(extras));
    }

    /** Test hook: the next register() reports this error (e.g. SERVICE_NOT_AVAILABLE). */
    public static void failNextRegistration(String errorId) {
        nextError = errorId;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void startService(Context context, Intent intent) {
        intent.setClassName(context, SERVICE_CLASS);
        context.startService(intent);
    }
}
