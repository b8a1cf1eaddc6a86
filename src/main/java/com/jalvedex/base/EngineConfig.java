/*
 * Loads the bundled game.config asset into static fields that the rest of the engine reads, so
 * initialize must run before they are used. It stores the raw map in CONFIG and validates base_url
 * and script, throwing IllegalArgumentException if either is unusable. Server URLs start from
 * defaults that config keys override, and the iab key also sets BaseConfig.IN_APP_BILLING.
 */
package com.jalvedex.base;

import android.content.Context;

import com.jalvedex.game.GameUtils;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class EngineConfig {
	public static final String TAG = "papaya";

	public static final String Sub_Version = "social";
	public static final int VERSION = 150;
	public static String SOURCE;
	public static String LANG;
	
	public static final boolean LOG_LINE_NUMBER = false;
	public static final int MODEL = 6;
	
	public static URL BASE_URL = null;
	public static int GAMEID = 0;
	public static int ORIENTATION;
	public static String SCRIPT_NAME;
	public static String FLURRY_KEY;
	public static Boolean NEED_FB_LOG = false;
	public static String APPFLOOD_ID, APPFLOOD_SECRET;
	public static Boolean isAmazon = false;
	public static String FB_APP_ID;
	public static String VERSION_CODE;
	public static URL SocialServer = null;
	public static URL GCMSocialServer = null;
	public static URL IABServer = null;
	public static String SERVER_ADDRESS = "connect.game-service.example";
	public static int POTP_port = 1237;
	public static final int Port = 8080;

	public static Map<String, String> CONFIG = new HashMap<String, String>();
	
	public static void initialize(Context ctx) throws Exception {
		Map<String, String> m = IOUtils.mapFromStream(ctx.getAssets().open("game.config"), null);
		// CONFIG is replaced before validation, so it holds the new map even when initialize later
		// throws.
		CONFIG =  m;
		
		String BASE_URL_STRING = m.get("base_url");

		if (BASE_URL_STRING == null)
			throw new IllegalArgumentException("invalid game.config, base_url is empty");
		BASE_URL = GameUtils.url(BASE_URL_STRING);

		if (BASE_URL == null)
			throw new IllegalArgumentException("invalid game.config, invalid base_url value: " + BASE_URL_STRING);

		SCRIPT_NAME = m.get("script");
		if (LangUtils.isEmpty(SCRIPT_NAME)) throw new IllegalArgumentException("invalid game.config, game_script is empty");
		// Only a trailing .as, .pys or .py is stripped, so "main.py" becomes "main" while
		// "main.lua" stays whole.
		int index = SCRIPT_NAME.lastIndexOf('.');
		if (index != -1) {
			String suffix = SCRIPT_NAME.substring(index + 1);
			if ("as".equals(suffix) || "pys".equals(suffix)
					|| "py".equals(suffix)) {
				SCRIPT_NAME = SCRIPT_NAME.substring(0, index);
			}
		}

		FLURRY_KEY = m.get("flurry_key");
		ORIENTATION = LangUtils.intValue(m.get("orientation"), 1);
		GAMEID = LangUtils.intValue(m.get("clientType"), 0);
		APPFLOOD_ID = m.get("appflood_id");
		APPFLOOD_SECRET = m.get("appflood_secret");
		FB_APP_ID = m.get("facebook_id");
		String needFbLog = m.get("NEED_FB_LOG");
		// Left unchanged when the key is missing or empty; any non-empty value other than "1" sets
		// it to false.
		if(LangUtils.isNotEmpty(needFbLog))
			NEED_FB_LOG = "1".equals(needFbLog);
		String amazon = m.get("isAmazon");
		if(LangUtils.isNotEmpty(amazon))
			isAmazon = "1".equals(amazon);
		VERSION_CODE = m.get("versionCode");
		
		String socialServer = m.get("social_server");
		if(socialServer != null){SERVER_ADDRESS = socialServer;}
		// Built before potp_server can overwrite SERVER_ADDRESS, so with social_server=a and
		// potp_server=b, SocialServer uses a while SERVER_ADDRESS ends as b.
		SocialServer = new URL("http://" + SERVER_ADDRESS + ":" + Port + "/social/");
		
		String potpServer = m.get("potp_server");
		if(potpServer != null){SERVER_ADDRESS = potpServer;}
		String potpPort = m.get("potp_port");
		// A non-numeric potp_port makes parseInt throw, which ends initialize after SocialServer
		// has been set.
		if(potpPort != null){POTP_port = Integer.parseInt(potpPort);}
		
		String iabServer = m.get("iab_server");
		// When their keys are absent, IABServer and GCMSocialServer share the SocialServer URL.
		if(iabServer != null)
			IABServer = new URL(iabServer);
		else
			IABServer = SocialServer;
		
		String iab = m.get("iab");
		if (LangUtils.isNotEmpty(iab)) {
			BaseConfig.IN_APP_BILLING = "1".equals(m.get("iab"));
		}
		
		String gcmSocialServer = m.get("gcm_social_server");
		if(gcmSocialServer != null)
			GCMSocialServer = new URL(gcmSocialServer);
		else
			GCMSocialServer = SocialServer;
	}
	
}//end class
