/*
 * Keeps the engine's shared objects in static fields: the context, a handler for UI-thread work,
 * and a lazily created session, cache, web dispatcher, thread manager and achievement database.
 * initialize must be called with a non-null context first; it probes external storage, loads
 * EngineConfig, then starts AppFlood when an id is configured. destroy closes whichever lazy
 * objects exist, clears the quit delegates and resets the flag so initialize can run again.
 */
package com.jalvedex.base;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.appflood.AppFlood;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.game.GameCache;
import com.jalvedex.game.GameSession;
import com.jalvedex.game.utils.EnhancedHandler;
import com.jalvedex.http.WebDispatcher;
import com.jalvedex.potp.PapayaThreadManager;
import com.jalvedex.potp.WeakArrayList;
import com.jalvedex.social.SocialAchievementDatabase;
import com.jalvedex.utils.LogUtils;

import java.io.File;

import org.json.JSONArray;

public class EngineManager {
	public static final String ASSETS_GAME				 = "game-resources";
	
	private static Context _ctx;
	private static EnhancedHandler _handler;
	private static GameSession _session;
	private static GameCache gameCache;
	private static WebDispatcher webDispatcher;
	private static SocialAchievementDatabase achievementDB;
	public static boolean EXTERNAL_STORAGE_WRITABLE = false;
	private static PapayaThreadManager papaya = null;
	private static boolean initialized = false;
	
	private static WeakArrayList<QuitGameDelegate> delegates = new WeakArrayList<QuitGameDelegate>(4);
	
	public static void initialize(Context ctx) throws Exception {
		// If EngineConfig.initialize throws, initialized stays false while _ctx and _handler are
		// already set, so a later call tries again.
		if (ctx == null || initialized)
			return;
		
		_ctx = ctx;
		_handler = new EnhancedHandler();
		try {
			String state = Environment.getExternalStorageState();
			if(Environment.MEDIA_MOUNTED.equals(state)) {
				File data_path = Environment.getExternalStorageDirectory();
				// Writability is tested by creating and deleting a scratch file at the storage
				// root, because a mounted state alone does not prove writes succeed.
				File tmp_file = new File(data_path, "__ppy_tmp");
				if(tmp_file.exists()) tmp_file.delete();
				if(tmp_file.createNewFile()) {
					EXTERNAL_STORAGE_WRITABLE = true;
					tmp_file.delete();
				}
			}
		} catch (Exception e) {
			if(LogUtils.D) LogUtils.d("Failed to test external storage writable: "+e);
		}
		
		EngineConfig.initialize(ctx);
		initialized = true;
		
		if(EngineConfig.APPFLOOD_ID != null)
			AppFlood.initialize(getApplicationContext(), EngineConfig.APPFLOOD_ID, EngineConfig.APPFLOOD_SECRET, 0);
	}
	
	public static void runOnUIThread(Runnable runnable) {
		// The runnable is dropped without notice before initialize or after destroy, when no
		// handler exists.
		if(_handler != null) _handler.runInHandlerThread(runnable);
	}
	
	public static Context getApplicationContext() {
		// Returns null until initialize has stored a context.
		return _ctx != null ? _ctx.getApplicationContext() : null;
	}
	
	
	public static PapayaThreadManager papaya()
	{
		if(papaya==null)
			papaya= new PapayaThreadManager(); 
		return papaya;
	}
	public static void postDelayed(Runnable runnable, int delay) {
		if(_handler != null) _handler.postDelayed(runnable, delay);
	}

	public static WebDispatcher getDispatcher() {
		if(webDispatcher == null) webDispatcher = new WebDispatcher(); 
		return webDispatcher;
	}
	public static GameCache getGameCache() {
		if(gameCache == null) {
			// Needs initialize to have stored _ctx, because the cache is built from it on first
			// use.
			gameCache = new GameCache("game_cache", _ctx);
			gameCache.initCache();
		}
		return gameCache;
	}
	public static AssetManager getAssets() {
		// Needs initialize to have run, because _ctx is dereferenced directly here.
		return _ctx.getAssets();
	}
	public static GameSession getGameSession() {
		if(_session == null) _session = new GameSession();
		return _session;
	}

	public static void destroy() {
		// _ctx is kept, so getApplicationContext still works after destroy.
		_handler = null;
		if(gameCache != null) {
			gameCache.close();
			gameCache = null;
		}
		if(webDispatcher != null) {
			webDispatcher.onClose();
			webDispatcher = null;
		}
		if(papaya != null)
		{
			papaya.close();
			papaya=null;
		}
		_session = null;
		if(achievementDB != null) {
			achievementDB.close();
			achievementDB = null;
		}
		delegates.clear();
		initialized = false;
	}
	
	
	public static void quitGame() {
	}
	
	
	public static void registerQuitDelegate(QuitGameDelegate d) {
		if(d != null) delegates.add(d);
	}
	
	public static void unregisterQuitDelegate(QuitGameDelegate d) {
		delegates.remove(d);
	}
	public static interface QuitGameDelegate {
		public void quitGame();
	}
	
	
	public static boolean isInitialized() {
		return initialized;
	}
	
	public static SocialAchievementDatabase getAchieveDB() {
		if(achievementDB == null) {
			achievementDB = new SocialAchievementDatabase("com.jalvedex.social.achievement");
		}
		return achievementDB;
	}
	

	/**
	 * Reads the login reply by position: index 1 is the user id, 2 the session key and 4 the
	 * nickname, and optInt or optString turn missing entries into 0 or an empty string. Billing is
	 * set up after the session, so its purchase database uses the new uid.
	 */
	public static void loginSuccess(JSONArray o) {
		GameSession se = getGameSession();
		int uid = o.optInt(1);
		se.setUID(uid);
		se.setSessionKey(o.optString(2));
		se.setNickname(o.optString(4));
		PPYBillingManager.initialize(getApplicationContext());
		if(PPYBillingManager.getBilling() != null)
			PPYBillingManager.getBilling().initPurchaseDB(se.getUID());
		
	}
	
	
}//end class
