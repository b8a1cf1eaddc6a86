/*
 * Static bridges from the game to Android features: an email chooser, an SMS chooser, a
 * home-screen shortcut broadcast and a Wi-Fi check. Text arrives as UTF-8 byte arrays and is
 * decoded with LangUtils. The first three do nothing when no CanvasActivity instance is set.
 */
package com.jalvedex.game;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.jalvedex.base.EngineManager;
import com.jalvedex.base.PPYKeepClass;
import com.jalvedex.base.RR;
import com.jalvedex.game.external.SplashActivity;
import com.jalvedex.utils.LangUtils;

import java.util.Vector;

public class GameInterface implements PPYKeepClass {
  /**
   * send a email
   * @param title
   */
  public static void sendEmail(byte[] title, Vector addr, byte[] subject, byte[] text){
    if (CanvasActivity.instance != null) {
      Intent it = new Intent(Intent.ACTION_SEND);
      it.setType("plain/text");
      // Each element of the addr Vector is decoded separately into the recipient array.
      String[] toAddr = new String[addr.size()];
      for (int i = 0; i < addr.size(); ++i) {
          toAddr[i] = LangUtils.utf8_decode(addr.elementAt(i));
      }
      it.putExtra(Intent.EXTRA_EMAIL, toAddr);
      it.putExtra(Intent.EXTRA_SUBJECT, LangUtils.utf8_decode(subject));
      it.putExtra(Intent.EXTRA_TEXT, LangUtils.utf8_decode(text));
      CanvasActivity.instance.startActivity(Intent.createChooser(it, LangUtils.utf8_decode(title)));
    }
  }

  /**
   * send a SMS
   * @param title
   * @param smsNumber
   * @param smsText
   */
  public static void sendSMS(byte[] title, byte[] smsNumber, byte[] smsText) {
    if (CanvasActivity.instance != null) {
      // The number goes into the smsto: URI and the message into the "sms_body" extra.
      Uri smsUri = Uri.parse("smsto:" + LangUtils.utf8_decode(smsNumber));
      Intent it = new Intent(Intent.ACTION_SENDTO, smsUri);
      it.putExtra("sms_body", LangUtils
          .utf8_decode(smsText));
      CanvasActivity.instance.startActivity(Intent.createChooser(it, LangUtils.utf8_decode(title)));
    }
  }

  /**
   * create Shortcut.
   * @param title
   */
  public static void createShortcut(byte[] title) {
    if (CanvasActivity.instance != null) {
		// The package's launch intent is preferred. If there is none, SplashActivity is started
		// explicitly with NEW_TASK and CLEAR_TOP.
		Intent shortcutBaseIntent = CanvasActivity.instance.getPackageManager().getLaunchIntentForPackage(RR.PACKAGE_NAME);
		if (shortcutBaseIntent == null) {
			shortcutBaseIntent = new Intent();
			shortcutBaseIntent.setClassName(RR.PACKAGE_NAME, SplashActivity.class.getName());
			shortcutBaseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shortcutBaseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		Intent shortcut = new Intent();
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutBaseIntent);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, LangUtils.utf8_decode(title));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
		    Intent.ShortcutIconResource.fromContext(CanvasActivity.instance, RR.drawableID("icon", false)));
		// The shortcut is requested through the launcher's install-shortcut broadcast, with the
		// drawable named "icon" as its image.
		shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		CanvasActivity.instance.sendBroadcast(shortcut);
    }
  }

  /**
   * get wifi connect state;
   */
  public static int isWifiConnected(){
      // Uses the application context, so this works without CanvasActivity.instance. Returns 1
      // when connected and 0 otherwise, including when the device reports no Wi-Fi network info.
      ConnectivityManager connectivityManager = 
          (ConnectivityManager) EngineManager.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      if(networkInfo == null || !networkInfo.getState().equals(NetworkInfo.State.CONNECTED))
       return 0;
      else 
       return 1;
  }
}
