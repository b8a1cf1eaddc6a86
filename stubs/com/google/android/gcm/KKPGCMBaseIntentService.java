/*
 * Stand-in for Google's GCM client service base (GCMBaseIntentService): dispatches the intents
 * of the stand-in push service (KKPGCMRegistrarBase) to the subclass's callbacks. A message
 * whose message_type is "deleted_messages" goes to onDeletedMessages(total_deleted); a
 * SERVICE_NOT_AVAILABLE registration error goes to onRecoverableError, which retries when true.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.jalvedex.utils.LangUtils;

public abstract class KKPGCMBaseIntentService extends IntentService {
    /**
     * These names differ from the library's com.google.android.c2dm.intent.REGISTRATION and
     * RECEIVE actions, so intents from the Google service itself are not handled.
     */
    static final String ACTION_REGISTRATION = "com.google.android.gcm.REGISTRATION";
    static final String ACTION_MESSAGE = "com.google.android.gcm.MESSAGE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_MESSAGE_TYPE = "message_type";
    static final String EXTRA_TOTAL_DELETED = "total_deleted";
    static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    static final String ERROR_INVALID_SENDER = "INVALID_SENDER";

    private final String[] senderIds;

    protected KKPGCMBaseIntentService(String... senderIds) {
        super("KKPGCMIntentService");
        this.senderIds = senderIds;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onDeletedMessages(Context context, int total);

    protected abstract void onError(Context context, String errorId);

    /** Returns true to retry the registration. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (ACTION_MESSAGE.equals(action)) {
            if (MESSAGE_TYPE_DELETED.equals(intent.getStringExtra(EXTRA_MESSAGE_TYPE)))
                onDeletedMessages(this, LangUtils.intValue(intent.getExtras().get(EXTRA_TOTAL_DELETED), 0));
            else
                onMessage(this, intent);
        } else if (ACTION_REGISTRATION.equals(action)) {
            String error = intent.getStringExtra(EXTRA_ERROR);
            if (error != null) {
                // The retry calls register at once, whereas the library schedules it through
                // AlarmManager with an exponential backoff.
                if (ERROR_SERVICE_NOT_AVAILABLE.equals(error) && onRecoverableError(this, error))
                    KKPGCMRegistrarBase.register(this, senderIds);
                else
                    onError(this, error);
            } else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
                onUnregistered(this, intent.getStringExtra(EXTRA_UNREGISTERED));
            } else {
                onRegistered(this, intent.getStringExtra(EXTRA_REGISTRATION_ID));
            }
        }
    }
}
