/*
 * Talks to the social server about achievements: each public action sets url to one endpoint and
 * calls start, and the single requestFinished callback tells responses apart by the endpoint name
 * in the finished URL. List and load responses are parsed from UTF-8 JSON into PPYAchievement
 * objects, icon responses are passed on as a Bitmap, and unlock responses carry a ret flag. Ids
 * unlocked locally are sent with list requests and dropped from the local table once the server
 * answers.
 */
package com.jalvedex.social;

import android.graphics.Bitmap;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.game.GameUtils;
import com.jalvedex.http.URLRequest;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPYUrlAchievementRequest extends URLRequest implements URLRequest.RequestDelegate {
    private PPYAchievementDelegate aDelegate;
    private PPYAchievement achievement;

    /**
     * The instance is its own delegate, so requestFinished and requestFailed below get the outcome
     * of each request it starts. This constructor leaves achievement null, so only list and load
     * results are reported.
     */
    public PPYUrlAchievementRequest(PPYAchievementDelegate delegate) {
        aDelegate = delegate;
        this.setCacheable(false);
        this.setDispatchable(true);
        this.setRequireSid(true);
        this.setDelegate(this);
    }

    public PPYUrlAchievementRequest(PPYAchievement achieve, PPYAchievementDelegate delegate) {
        achievement = achieve;
        aDelegate = delegate;
        this.setCacheable(false);
        this.setDispatchable(true);
        this.setRequireSid(true);
        this.setDelegate(this);
    }

    public void getAchievementList() {
        url = GameUtils.url("json_achievementlist?all=1&unlock=" + EngineManager.getAchieveDB().stringList(), EngineConfig.SocialServer);
        start(true);
    }

    /**
     * Does nothing without an achievement.
     */
    public void downloadicon() {
        if (achievement != null) {
            url = GameUtils.url("achievementicon?id=" + achievement.getId(), EngineConfig.SocialServer);
            start(true);
        }
    }

    public void loadAchievement(int aid) {
        url = GameUtils.url("json_loadachievement?aid=" + aid, EngineConfig.SocialServer);
        start(true);
    }

    /**
     * Records the id locally first, so later list requests also report it if this request never
     * completes.
     */
    public void unlock() {
        if (achievement != null) {
            EngineManager.getAchieveDB().addAchievement(achievement.getId());
            url = GameUtils.url("json_unlock?aid=" + achievement.getId(), EngineConfig.SocialServer);
            start(true);
        }
    }

    /**
     * @category URLRequest
     */
    public void requestFailed(URLRequest failRequest, int statusCode) {
        if (aDelegate != null)
            aDelegate.onListFailed();
    }

    public void requestFinished(URLRequest finishedRequest) {
        try {
            if (aDelegate == null)
                return;
            String url = finishedRequest.getUrl().toString();
            // A list response replaces local state by clearing the table; each item needs aid,
            // title, desc, secret and unlock, with nonzero integers read as true.
            if (url.contains("json_achievementlist")) {
                EngineManager.getAchieveDB().clearAchievements();
                String data = LangUtils.utf8String(finishedRequest.getData(), null);
                JSONArray items = LangUtils.parseJsonObject(data).getJSONArray("items");
                ArrayList<PPYAchievement> list = new ArrayList<PPYAchievement>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (LogUtils.D)
                        LogUtils.d("item %d: %s", i, item.toString());
                    PPYAchievement achie = new PPYAchievement(item.getInt("aid"), item.getString("title"), item.getString("desc"), item.getInt("secret") != 0, item.getInt("unlock") != 0);
                    list.add(achie);
                }
                aDelegate.onListSuccess(list);
            } else if (url.contains("json_loadachievement")) {
                String data = LangUtils.utf8String(finishedRequest.getData(), null);
                JSONObject item = LangUtils.parseJsonObject(data);
                PPYAchievement achie = new PPYAchievement(item.getInt("aid"), item.getString("title"), item.getString("desc"), item.getInt("secret") != 0, item.getInt("unlock") != 0);
                aDelegate.onLoadSuccess(achie);
            } else if (achievement != null) {
                if (url.contains("achievementicon")) {
                    Bitmap bitmap = finishedRequest.getBitmap();
                    aDelegate.onDownloadIconSuccess(bitmap);
                } else if (url.contains("json_unlock")) {
                    // The server has answered, so the id is removed from the local table; a
                    // nonzero ret becomes true.
                    EngineManager.getAchieveDB().deleteAchievement(achievement.getId());
                    String data = LangUtils.utf8String(finishedRequest.getData(), null);
                    JSONObject item = LangUtils.parseJsonObject(data);
                    aDelegate.onUnlockSuccess(item.getInt("ret") != 0);
                }
            }
        } catch (Exception ex) {
            // A parse error or a missing JSON key is logged and turned into a failure callback
            // with status 0.
            LogUtils.e(ex, "Failed in PPYUrlAchievementRequest");
            requestFailed(finishedRequest, 0);
        }
    }
}
