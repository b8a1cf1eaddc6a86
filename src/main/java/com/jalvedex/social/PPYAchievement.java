/*
 * Holds one achievement's id, title, description and secret and unlocked flags, and starts icon
 * downloads and unlocks through PPYUrlAchievementRequest, whose results reach the given
 * PPYAchievementDelegate. downloadIcon answers from the game cache when asked to and an entry
 * exists; otherwise it asks the server.
 */
package com.jalvedex.social;

import android.graphics.drawable.Drawable;

import com.jalvedex.base.EngineManager;
import com.jalvedex.game.utils.CacheFileDescriptor;

public class PPYAchievement {
    private CharSequence title;
    private CharSequence description;
    private boolean secret;
    private boolean unlock;
    private int id;
    private Drawable iconDrawable;

    public PPYAchievement(int aid, CharSequence title, CharSequence description, boolean secret, boolean unlock) {
        this.title = title;
        this.description = description;
        this.secret = secret;
        this.unlock = unlock;
        this.id = aid;
    }

    int position;
    /**
     * Cache key for the icon, the same path PPYUrlAchievementRequest.downloadicon requests, e.g.
     * id 7 gives achievementicon?id=7.
     */
    private String cacheName() {
        return "achievementicon?id=" + id;
    }
    /**
     * With fromCache true and a cached entry, the delegate gets the cached bitmap at once and no
     * request is made; with a null delegate nothing is reported.
     */
    public void downloadIcon(Boolean fromCache, PPYAchievementDelegate _delegate) {
        if(fromCache && EngineManager.getGameCache().cacheFD(cacheName())!=null){
            if(_delegate !=null){
                CacheFileDescriptor fd = EngineManager.getGameCache().cacheFD(cacheName());
                _delegate.onDownloadIconSuccess(fd.getBitmap());
            }
        }else{
            PPYUrlAchievementRequest r = new PPYUrlAchievementRequest(this,_delegate);
            r.downloadicon();
        }
    }
    /**
     * Does nothing for an achievement already unlocked; otherwise the request records the id
     * locally and asks the server to unlock it. The unlock field itself is not changed here.
     */
    public void unlock(PPYAchievementDelegate _delegate) {
        if(!this.unlock){
            PPYUrlAchievementRequest r = new PPYUrlAchievementRequest(this,_delegate);
            r.unlock();
        }

    }

    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    public void setIconDrawable(Drawable iconDrawable) {
        this.iconDrawable = iconDrawable;
    }

    public CharSequence getTitle() {
        return title;
    }
    public CharSequence getDescription() {
        return description;
    }
    public CharSequence iconUrl() {
        return "";
    }
    public boolean isSecret() {
        return secret;
    }
    public boolean isUnlocked() {
        return unlock;
    }
    public CharSequence unlockDate() {
        return "";
    }

    public int getId() {
        return id;
    }
}
