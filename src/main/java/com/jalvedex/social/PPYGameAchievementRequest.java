/*
 * Achievement requests against the json_game_ endpoints that hand the raw response bytes to a
 * PPYGameAchievementDelegate instead of parsing them. Unlocks are stored in the local achievement
 * table before sending and removed when the server answers.
 */
package com.jalvedex.social;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.game.GameUtils;
import com.jalvedex.game.ObjNative;
import com.jalvedex.http.URLRequest;
import com.jalvedex.utils.LogUtils;

public class PPYGameAchievementRequest  extends PPYUrlAchievementRequest{
	private PPYGameAchievementDelegate aDelegate;
	public int id;
	public Object param;
	public ObjNative func;
	
	
	public PPYGameAchievementRequest(PPYGameAchievementDelegate delegate) {
		super(null);
		aDelegate = delegate;
	}
	/**
	 * Id of the last unlock sent, removed from the local table when the unlock response arrives.
	 */
	private int aid = 0;
	
	@Override
	public void getAchievementList() {
	        // The unlock parameter carries the locally stored ids as comma-separated text.
	        url = GameUtils.url("json_game_achievementlist?unlock=" + EngineManager.getAchieveDB().stringList(), EngineConfig.SocialServer);
	        start(true);
	}
	public void unlock(int rid) {
		 aid = rid;
	     // Stored before the request, so the id is resent with later list requests until an unlock
	     // response deletes it.
	     EngineManager.getAchieveDB().addAchievement(rid);
	     url = GameUtils.url("json_game_unlock?aid=" + rid, EngineConfig.SocialServer);
	     start(true);
	}
	/**
	 * @category URLRequest
	 */
	public void requestFailed(URLRequest failRequest, int statusCode) {
		if (aDelegate != null)
			aDelegate.onListFailed(this);
	}

	/**
	 * Responses are told apart by the finished URL; a list response clears the whole local table.
	 */
	public void requestFinished(URLRequest finishedRequest) {
		try {
			if (aDelegate == null)
				return;
			String url = finishedRequest.getUrl().toString();
			if (url.contains("json_game_achievementlist")) {
				EngineManager.getAchieveDB().clearAchievements();
				aDelegate.onListSuccess(this, finishedRequest.getData());
			} else if (url.contains("json_game_unlock")) {
				EngineManager.getAchieveDB().deleteAchievement(aid);
				aDelegate.onUnlockSuccess(this, finishedRequest.getData());
			} 
		} catch (Exception ex) {
			LogUtils.e(ex, "Failed in PPYGameAchievementRequest");
		}
	}
}
