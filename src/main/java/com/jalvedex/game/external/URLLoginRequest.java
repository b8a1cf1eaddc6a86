/*
 * Logs the game in to the social server with a single POST and turns the reply into a started
 * session. tryLogin builds a request whose parameters carry device identifiers, app keys and any
 * stored credential, and retries after a fixed delay whenever the request fails. When a reply body
 * holds the composite marker, setData keeps only the embedded original object as the body and
 * sends each payload command to handleResponse. A success command sets up the engine session and
 * opens the persistent connection, and other commands delete or replace the stored credential.
 * Once that connection is up, a 600 command is sent, and the server's 600 reply marks the canvas
 * as logged in and calls onPotpLogin on the UI thread.
 */
package com.jalvedex.game.external;

import android.os.Build;

import com.google.android.gcm.GameGCMManager;
import com.google.android.gcm.KKPGCMRegistrar;
import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.base.RR;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.GameUtils;
import com.jalvedex.http.URLRequest;
import com.jalvedex.potp.PapayaThreadManager;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLLoginRequest extends URLRequest implements PapayaThreadManager.PotpConnectionDelegate,
		PapayaThreadManager.CmdHandler, URLRequest.RequestDelegate {
	/**
	 * Credential file in the app's private files directory; initRequest reads it, and commands -2
	 * and -3 in handleResponse delete or rewrite it.
	 */
	public static final String FILE_CREDENTIAL = "__game_credential__";
	
	/**
	 * Holds the request made by the latest tryLogin; requestFailed restarts this instance, so a
	 * later tryLogin changes which request a pending retry starts.
	 */
	private static URLLoginRequest instance = null;
	public static int SOCIAL_VERSION = 181;
	public static int CHAT_MODEL = 9;
	public static int SDK_VERSION = 150;
	public static String Lang = "en";
	private static boolean inrequest = false;
	public static JSONObject appfloodData = null;
	/**
	 * Delay in milliseconds before a failed login is started again; requestFailed schedules a
	 * retry on every failure, with no limit on attempts here.
	 */
	private int loginInterval = 1500;
	
	/**
	 * Each call builds a new request, so the parameters pick up the current static values such as
	 * Lang and appfloodData.
	 */
	public static synchronized void tryLogin() {
    	instance = new URLLoginRequest();
    	instance.setDelegate(instance);
    	instance.start(true);
	}
	
	private URLLoginRequest() {
        // The session id is not required because login takes place before a session exists.
        requireSid = false;
        initRequest();
    }
	
	private void initRequest() {
		Map<String, Object> params = new HashMap<String,Object>();
		params.put("api_version", SOCIAL_VERSION);
        params.put("model",  EngineConfig.MODEL);
        params.put("device", IOUtils.encrypt(SplashActivity.ANDROID_ID));
        params.put("device2", IOUtils.encrypt(SplashActivity.TELE_DEVICE_ID));
        params.put("encrypt", 1);
        params.put("app_id", RR.PACKAGE_NAME);
 		params.put("api_key", SplashActivity.Social_Key);
 		params.put("db_version", -1);
 	 	params.put("lang", Lang);
 	 	params.put("source", SplashActivity.Source);
 	 	params.put("fast_login", 1);
 	 	if(appfloodData != null) {
 	 		params.put("appflood_data", appfloodData);
 	 	}
 	 	// A non-empty credential from an earlier -3 command is sent together with an MD5 signature
 	 	// of the credential followed by the social key.
 	 	File f =new File(EngineManager.getApplicationContext().getFilesDir(), FILE_CREDENTIAL);
 	 	if (f.exists() && f.length() > 0) {
 	 		String credential = LangUtils.utf8String(IOUtils.dataFromFile(f),null);
 	 		if (LangUtils.isNotEmpty(credential)) {
 	 			params.put("__credential", credential);
 	 			params.put("__sig", IOUtils.md5(credential + SplashActivity.Social_Key));
 	 		}
 	 	}
 	 	// paramNames collects only the keys, for the debug log; a null value is posted as an empty
 	 	// string.
 	 	String paramNames = "";
 	 	for(Map.Entry<String,Object> entry:params.entrySet()){
 	 		addPostParam(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
 	 		paramNames += "&"+entry.getKey();
 	 	}
		url = GameUtils.url("json_login", EngineConfig.SocialServer);
		LogUtils.d("login url: %s  + %s",toString(), paramNames);
	}
	
	/**
	 * Replaces the raw body with the embedded original JSON when the composite marker appears; if
	 * unwrapping returns null, the raw body stays. The data length is reset after each assignment
	 * so that it matches data.
	 */
	@Override
	public void setData(byte[] bytes) {
		data = bytes;
		setDataLength(data == null ? 0 : data.length);
		String stringData = LangUtils.utf8String(data,"");
		if (stringData.contains("__COMPOSITE__")) {
			String tmp = parseCompositeString(stringData);
			if (tmp != null) {
				data = LangUtils.getBytes(tmp);
				setDataLength(data.length);
			}
		}
	}
	
	/**
	 * Returns the original object as a string, or null when the body does not parse as a JSON
	 * object; as a side effect it dispatches the payload commands.
	 */
	private String parseCompositeString(String stringData) {
		LogUtils.d("login response data: %d chars", stringData.length());	
		JSONObject json = LangUtils.parseJsonObject(stringData);
		LogUtils.d("json: %s", json == null ? null : json.names());
        String ret = null;
        if (json != null) {
            JSONObject original = LangUtils.getJsonObject(json, "__ORIGINAL__");
            LogUtils.d("json: original %s", original);
            ret = LangUtils.toString(original, "");
            LogUtils.d("json: original  ret %s", ret);
            // On SDK level 8 and above, escaped "\/" sequences in the serialized original are
            // turned back into plain "/".
            if (LangUtils.intValue(Build.VERSION.SDK, 0) >= 8) {
                ret = ret.replaceAll("\\\\/", "/");
            }
            int type = LangUtils.getJsonInt(json, "__COMPOSITE__");
            JSONArray payloads = LangUtils.getJsonArray(json, "__PAYLOAD__");
            LogUtils.d("json: type :%d, payloads: %d",type, payloads == null ? 0 : payloads.length());
            
            // Type 1 means __PAYLOAD__ is itself one command array; any other type means an array
            // of command arrays, handled in order, so [[-3,"c"],[0,...]] stores the credential
            // before logging in.
            if (type == 1) {
            	handleResponse(payloads);
            } else {
	            for (int i =0; i < payloads.length(); i++) {
	                handleResponse(payloads.optJSONArray(i));
	            }
            }
		}
        return ret;
	}
	
	/**
	 * Element 0 is the command code; any throwable is caught and logged, so one bad payload does
	 * not stop the loop over the others.
	 */
	public void handleResponse(JSONArray payload) {
		LogUtils.d("handle response: %d items",payload == null ? 0 : payload.length());
		if (payload != null) {
			try {
				int cmd = payload.optInt(0);
				LogUtils.d("handle cmd: %d", cmd);
				switch (cmd) {
					case 0:{
						//success login
						EngineManager.loginSuccess(payload);
						// The handler and connection delegate are registered before start, so the
						// 600 reply and the connection callback reach this object.
						EngineManager.papaya().registerCmds(this, 600);
						EngineManager.papaya().addConnectionDelegate(this);
						EngineManager.papaya().start(EngineConfig.SERVER_ADDRESS, EngineConfig.POTP_port);
						// Element 1 is the user id; it is given to the GCM registrar before server
						// registration is attempted.
						int uid = payload.optInt(1);
						KKPGCMRegistrar.setUserID(EngineManager.getApplicationContext(), uid);
						GameGCMManager.tryToRegisterOnServer(EngineManager.getApplicationContext());
						break;
					}	
					// -2 removes the stored credential, so the next login sends none.
					case -2: {
						File f = new File(EngineManager.getApplicationContext().getFilesDir(), FILE_CREDENTIAL);
						IOUtils.deleteFile(f);
						break;
					}
					// -3 stores element 1 as the new credential, or deletes the file when that
					// element is missing or empty.
					case -3: {
						File f = new File(EngineManager.getApplicationContext().getFilesDir(), FILE_CREDENTIAL);
						String credential = payload.optString(1, null);
						if (LangUtils.isEmpty(credential)) {
							IOUtils.deleteFile(f);
						} else {
							IOUtils.writeBytesToFile(f, LangUtils.getBytes(credential));
						}
						break;
					}
					default:{
						LogUtils.i("unknown payload cmd, %s", cmd);
						break;
					}
				}
			} catch (Throwable e) {
				LogUtils.d("error");
				LogUtils.e(e, "Failed to process payload %d", payload.optInt(0));
			}
		}
	}
	
	@Override
	public void onConnectionEstablished() {
		// The uid and session key come from the session that loginSuccess set up; nothing is sent
		// unless the connection manager is running and a social key is set.
		if (EngineManager.papaya().isRunning() && SplashActivity.Social_Key != null) {
			EngineManager.papaya().send(600,CHAT_MODEL,SDK_VERSION, SplashActivity.ANDROID_ID,
	                SplashActivity.Social_Key, SplashActivity.WIDTH, RR.PACKAGE_NAME,SplashActivity.HEIGHT, Lang, 
	                EngineManager.getGameSession().getUID(), EngineManager.getGameSession().getSessionKey(), 1);
		}
	}

	@Override
	public void onConnectionLost() {
		
	}

	@Override
	public void handleServerResponse(Vector<Object> d) {
		// Element 0 is the command code; only the 600 login reply is acted on.
		if (((Integer) d.elementAt(0)).intValue() == 600) {
			CanvasActivity.potpLogined = true;
			if (CanvasActivity.instance != null) {
                // The engine call is posted to the UI thread and runs only if the canvas engine
                // exists by then.
                EngineManager.runOnUIThread(new Runnable() {
                    public void run() {
                        if (CanvasActivity.instance.engine != null) {
                        	CanvasActivity.instance.engine.call("onPotpLogin", new Object[0]);
                        	LogUtils.w("call onPotp login in on session update");
                        }
                    }
                });
            }
		}
	}

	@Override
	public void requestFailed(URLRequest failRequest, int statusCode) {
		// Restarts the shared instance, not failRequest, after loginInterval milliseconds.
		EngineManager.postDelayed(new Runnable() { public void run() {instance.start(true);}}, loginInterval);
	}

	@Override
	public void requestFinished(URLRequest finishedRequest) {
		inrequest = false;
	}
}
