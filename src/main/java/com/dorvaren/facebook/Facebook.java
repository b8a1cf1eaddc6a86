/*
 * Connects a game engine to the Facebook SDK: it logs app events and purchases, and runs login,
 * token checks, logout and friend fetches. Each request method stores the engine's callback name
 * in the shared callback map under a fixed key and starts the SDK work. The matching response
 * method then removes that name and posts a call into the engine with a success flag and a UTF-8
 * encoded result. Sessions come from the SDK's active session, which is created on demand with the
 * app id read from the game.config asset. The logged-in user is cached in facebook_user until
 * logout.
 */
package com.dorvaren.facebook;

import android.content.Context;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.jalvedex.base.EngineManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
    // facebook related
    static final String LOGIN_CALLBACK = "login_callback";
    static final String HAS_TOKEN_CALLBACK = "has_token_callback";
    static final String FETCHFRIENDS_CALLBACK = "fetch_friends_callback";
    public static AppEventsLogger log_instance;
    public static Session currentSession;
    public static GraphUser facebook_user; // facebook user
    /**
     * Maps each fixed key, such as LOGIN_CALLBACK, to the engine-side callback name; it holds one
     * pending name per key, so a second request made before the response replaces the first name.
     */
    public static Map<String, String> callback = new HashMap<String, String>();
    static SessionStatusCallback statusCallback = new SessionStatusCallback();

    private static String APPID;

    /**
     * A null or empty appid falls back to the logger and activation without an explicit id;
     * log_instance must be set here before any buy method runs, or those calls dereference null.
     */
    public static void initLogInstance(Context ctx, String appid) {
        if (appid == null || LangUtils.isEmpty(appid)) {
            log_instance = AppEventsLogger.newLogger(ctx);
            AppEventsLogger.activateApp(ctx);
        } else {
            log_instance = AppEventsLogger.newLogger(ctx, appid);
            AppEventsLogger.activateApp(ctx, appid);
        }
    }

    public static void appLogin() {

    }

    public static void buyCoins(byte[] price) {
        // The decoded price string itself is logged as the event name.
        log_instance.logEvent(LangUtils.utf8_decode(price));
    }

    public static void buyCurrency(byte[] price, byte[] currency) {
        // price must parse as a BigDecimal, e.g. "0.99", and currency must be an ISO 4217 code
        // such as "USD"; otherwise the constructor or Currency.getInstance throws.
        log_instance.logPurchase(new BigDecimal(LangUtils.utf8_decode(price)), Currency.getInstance(LangUtils.utf8_decode(currency)));
    }

    public static void buyItem(byte[] price, byte[] currency, byte[] itemId, byte[] itemType) {
        Bundle parameters = new Bundle();
        parameters.putString("fb_currency", LangUtils.utf8_decode(currency));
        parameters.putInt("fb_num_items", 1);
        parameters.putString("fb_content_type", LangUtils.utf8_decode(itemType));
        parameters.putString("fb_content_id", LangUtils.utf8_decode(itemId));
        // Logs a purchase of exactly one item, with the price parsed as a double as the event
        // value.
        log_instance.logEvent("fb_mobile_purchase", Double.valueOf(LangUtils.utf8_decode(price)), parameters);
    }

    public static void loginRequest(byte[] inputCallback) {
        // The callback name is stored before login starts so that loginResponse can find it later.
        callback.put(LOGIN_CALLBACK, LangUtils.utf8_decode(inputCallback));
        login();
    }

    public static void loginResponse(int succss, String result) {
        // succss is 1 for success and 0 for failure, and the result string is sent as UTF-8 bytes.
        response(LOGIN_CALLBACK, new Object[]{Integer.valueOf(succss), LangUtils.utf8_encode(result)});
    }

    public static void logoutRequest() {
        logout();
    }

    public static void hasTokenRequest(byte[] inputCallback) {
        callback.put(HAS_TOKEN_CALLBACK, LangUtils.utf8_decode(inputCallback));
        Session session = get_or_init_Session();
        boolean state;
        // Both a token loaded from cache and an open session count as having a token, and the
        // answer of 1 or 0 is sent at once without any network call.
        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED) || session.isOpened()) {
            state = true;
        } else {
            state = false;
        }
        response(HAS_TOKEN_CALLBACK, new Object[]{Integer.valueOf(state ? 1 : 0)});
    }

    public static void fetchFriendsRequest(byte[] inputCallback) {
        callback.put(FETCHFRIENDS_CALLBACK, LangUtils.utf8_decode(inputCallback));
        fetchFriends();
    }

    public static void fetchFriendsResponse(int succss, String result) {
        response(FETCHFRIENDS_CALLBACK, new Object[]{Integer.valueOf(succss), LangUtils.utf8_encode(result)});
    }

    public static void response(String inputCallback, final Object[] result) {
        // Removing the entry makes each stored callback fire at most once; if no name is stored
        // for the key, the result is dropped.
        final String back = callback.remove(inputCallback);
        if (back != null) {
            EngineManager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The null check skips delivery if the activity is gone by the time the
                    // runnable runs.
                    if (CanvasActivity.instance != null) CanvasActivity.instance.engine.call(LangUtils.utf8_decode(back), result);
                }
            }, 0);
        }
    }

    public static String getAPPID() {
        // The id is read once from the facebook_id entry of game.config and then cached; on an
        // IOException it stays null, so the next call tries again.
        if (APPID == null) {
            try {
                APPID = IOUtils.mapFromStream(CanvasActivity.instance.getAssets().open("game.config"), null).get("facebook_id");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return APPID;
    }

    static Session get_or_init_Session() {
        Session session = Session.getActiveSession();
        if (session == null) {
            session = new Session(CanvasActivity.instance, getAPPID());
            // Registering the new session makes later getActiveSession calls in this class return
            // it.
            Session.setActiveSession(session);
        }
        return session;
    }

    static void login() {
        Session session = get_or_init_Session();
        // A closed session is reopened through openActiveSession; since the local session is still
        // closed, neither branch below matches, and completion is left to statusCallback.
        if (session.isClosed()) Session.openActiveSession(CanvasActivity.instance, true, statusCallback, getAPPID());
        // A session that is created but not yet open is opened for read with statusCallback, while
        // an already open one goes straight to fetching the user.
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(CanvasActivity.instance).setCallback(statusCallback));
        } else if (session.isOpened()) {
            fetchUserInfo();
        }
    }

    static void fetchUserInfo() {
        // When a cached user exists, the login callback is answered without any request.
        if (facebook_user != null) {
            // Cached user information object exists , post notification directly
            loginResponse(1, parseUser(facebook_user).toString());
        } else {
            // Try to fetch
            final Session session = Session.getActiveSession();
            // With no open session nothing is sent, so the login callback stays stored.
            if (session != null && session.isOpened()) {
                Request request = Request.newMeRequest(session,
                        new Request.GraphUserCallback() {

                            @Override
                            public void onCompleted(GraphUser user, Response response) {
                                // Responses are ignored unless they belong to the session captured
                                // when the request was made, e.g. if the session was replaced in
                                // the meantime.
                                if (response.getRequest().getSession() == session) {
                                    facebook_user = user;
                                    if (user == null) {
                                        loginResponse(0, "");
                                    } else {
                                        loginResponse(1, parseUser(facebook_user).toString());
                                    }
                                }

                            }
                        });

                request.executeAsync();
            }
        }
    }

    /**
     * Builds a JSON object with the keys id, name, firstname, birthday and location; if a put
     * throws, the error is printed and the partly filled object is returned.
     */
    static JSONObject parseUser(GraphUser user) {
        JSONObject j = new JSONObject();
        try {
            j.put("id", user.getId());
            j.put("name", user.getName());
            j.put("firstname", user.getFirstName());
            j.put("birthday", user.getBirthday());
            j.put("location", user.getLocation());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j;
    }


    static void fetchUserDetail() {

        // Issues an asynchronous GET on /me with whatever session is currently active.
        final Session session = Session.getActiveSession();

        Bundle params = new Bundle();
        params.putString("fields", "id,age_range," +
                "min,max,bio,birthday,currency,education,cover,email,favorite_athletes,favorite_teams," +
                "hometown,inspirational_people,languages,name_format,religion");
        params.putString("limit", "5000");

        new Request(
                session,
                "/me",
                null,
                HttpMethod.GET,
                new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                    }
                }
        ).executeAsync();

    }

    static void fetchPhoto() {
        // Issues an asynchronous GET on /me/picture with the active session.
        final Session session = Session.getActiveSession();
        new Request(
                session,
                "/me/picture",
                null,
                HttpMethod.GET,
                new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {

                    }
                }
        ).executeAsync();
    }

    static void fetchFriends() {
        final Session session = Session.getActiveSession();
        // With no open session, no request is made and no response is sent, so the friends
        // callback stays stored.
        if (session != null && session.isOpened()) {
            Bundle params = new Bundle();
            params.putString("fields", "name,first_name");
            params.putString("limit", "5000");

            // Requests the friends' name and first_name fields, with up to 5000 per page.
            new Request(
                    session,
                    "/me/friends",
                    params,
                    HttpMethod.GET,
                    new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            GraphObject user = response.getGraphObject();
                            // no graph object when the request failed
                            if (user == null) {
                                fetchFriendsResponse(0, "");
                                return;
                            }
                            JSONObject j = user.getInnerJSONObject();
                            try {
                                // The friend list is the "data" array of the response, and its
                                // JSON text is returned with flag 1; if parsing throws, the error
                                // is printed and no response is sent.
                                JSONArray data = j.getJSONArray("data");
                                for (int i = 0; i < data.length(); ++i) {
                                    JSONObject js = data.getJSONObject(i);
                                }
                                fetchFriendsResponse(1, data.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            ).executeAsync();
        }


    }

    static void logout() {
        Session session = Session.getActiveSession();
        if (session != null && !session.isClosed()) {
            // Closing the session and clearing its token means a later hasTokenRequest on this
            // session reports 0.
            session.closeAndClearTokenInformation();
        }
        // Clearing the cached user forces the next login to fetch the user again.
        facebook_user = null;
    }

    static void post() {
    }

}
