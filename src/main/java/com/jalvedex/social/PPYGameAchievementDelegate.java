/*
 * Callbacks from PPYGameAchievementRequest, which passes itself and the raw response data; every
 * failure calls onListFailed.
 */
package com.jalvedex.social;

public interface PPYGameAchievementDelegate {
    public void onListSuccess(PPYGameAchievementRequest request, Object ret);
    public void onListFailed(PPYGameAchievementRequest request);
    public void onUnlockSuccess(PPYGameAchievementRequest request, Object ret);
}
