/*
 * Callbacks a PPYUrlAchievementRequest uses to report listed, loaded, icon or unlock results, and
 * every failure through onListFailed.
 */
package com.jalvedex.social;

import android.graphics.Bitmap;

import java.util.List;

public interface PPYAchievementDelegate{
    public void onListSuccess(List<PPYAchievement> achievements);
    public void onListFailed();
    public void onDownloadIconSuccess(Bitmap bitmap);
    public void onUnlockSuccess(Boolean rst);
    public void onLoadSuccess(PPYAchievement achie);
}
