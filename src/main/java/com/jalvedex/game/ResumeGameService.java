/*
 * Started by a tapped local notification. It cancels that notification, opens the app's launch
 * activity in a new task, and stops itself at once.
 */
package com.jalvedex.game;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.jalvedex.utils.LogUtils;

/** Opened by a local notification (extra notification_id): clears it and brings the game back. */
public class ResumeGameService extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or a missing extra gives 0, and 0 skips the cancel.
    int id = intent != null ? intent.getIntExtra("notification_id", 0) : 0;
    LogUtils.i("resume game from notification %d", id);
    try {
      if (id != 0) {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
      }
      Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
      if (launch != null) {
        // NEW_TASK is needed because a Service has no task of its own to start an activity in.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launch);
      } else {
        LogUtils.w("no launch activity in %s", getPackageName());
      }
    } catch (Exception e) {
      LogUtils.e(e, "Failed to resume game");
    }
    stopSelf(startId);
    // The service ends after this one start, and NOT_STICKY keeps the system from recreating it if
    // it is killed.
    return START_NOT_STICKY;
  }
}
