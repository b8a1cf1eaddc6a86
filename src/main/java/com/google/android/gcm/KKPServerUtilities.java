/*
 * Keeps the server's record of this device's push registration in step with the local flag in
 * KKPGCMRegistrar. Both register and unregister post to the server, and only a confirmed answer
 * changes setRegisteredOnServer. A failed post leaves the flag as it was, so it still shows the
 * last confirmed state.
 */
package com.google.android.gcm;

import android.content.Context;
import android.net.Uri;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.GameConstants;
import com.jalvedex.game.GameUtils;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tells the game's own server (EngineConfig.GCMSocialServer) which GCM registration id reaches
 * which user: a form POST of regId, uid and app (the package) to "gcm_register" or
 * "gcm_unregister"; the server answers HTTP 200 with the body "1" when it took the change.
 * Runs the request on the caller's thread, so call it off the UI thread.
 */
public final class KKPServerUtilities {
    static final String REGISTER_PATH = "gcm_register";
    static final String UNREGISTER_PATH = "gcm_unregister";

    private KKPServerUtilities() {
    }

    /**
     * Returns whether the server confirmed. The flag is set only on true, so false leaves an
     * earlier registered state untouched.
     */
    public static boolean register(Context context, String regId, String uid) {
        boolean ok = post(context, REGISTER_PATH, regId, uid);
        if (ok)
            KKPGCMRegistrar.setRegisteredOnServer(context, true);
        return ok;
    }

    /**
     * Sends the user id that KKPGCMRegistrar keeps, as text, rather than one the caller passes in.
     * The flag is cleared only on a confirmed answer.
     */
    public static void unregister(Context context, String regId) {
        if (post(context, UNREGISTER_PATH, regId, String.valueOf(KKPGCMRegistrar.getUserID(context))))
            KKPGCMRegistrar.setRegisteredOnServer(context, false);
    }

    /**
     * Returns false with no network traffic when the URL can't be built or regId is empty.
     * GameUtils.url answers null for a malformed URL.
     */
    private static boolean post(Context context, String path, String regId, String uid) {
        URL url = GameUtils.url(path, EngineConfig.GCMSocialServer);
        if (url == null || LangUtils.isEmpty(regId))
            return false;
        // Each value is URL-encoded so an '&' or '=' inside it can't split the form. For example,
        // uid 42 and package com.x give regId=...&uid=42&app=com.x.
        byte[] body = LangUtils.getBytes("regId=" + Uri.encode(regId) + "&uid=" + Uri.encode(uid)
                + "&app=" + Uri.encode(context.getPackageName()));
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(GameConstants.K_HTTP_CONNECTION_TIMEOUT);
            conn.setReadTimeout(GameConstants.K_HTTP_CONNECTION_TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Fixed-length mode sends Content-Length from body.length and streams the bytes
            // without buffering them again.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                IOUtils.close(out);
            }
            int status = conn.getResponseCode();
            // Only a 200 answer's body is read. Any other status leaves answer null and so counts
            // as not confirmed.
            String answer = status == HttpURLConnection.HTTP_OK ? IOUtils.stringFromStream(conn.getInputStream()) : null;
            LogUtils.d("gcm %s %s: %d %s", path, regId, status, answer);
            // trim lets a body with a trailing newline, such as "1\n", still count as confirmed.
            return answer != null && "1".equals(answer.trim());
        } catch (Exception e) {
            LogUtils.w(e, "failed to %s on server", path);
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
