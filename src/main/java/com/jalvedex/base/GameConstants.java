/*
 * Holds cache protocol names, connection limits and request kinds as constants, and posts a
 * status-bar notification built from a layout resource found by name. showStatusBarNotification
 * fills a custom RemoteViews with the title and text, adds vibration, lights and a raw sound, then
 * posts it under the caller's id.
 */
package com.jalvedex.base;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.RemoteViews;

public class GameConstants {
	private GameConstants() {}
	public static final String PROTOCOL_CACHE_FILE = "papaya_cache_file";
	public static final String PROTOCOL_CACHE_CSS = "papaya_cache_css";
	public static final String PROTOCOL_CACHE_BUNDLE = "papaya_cache_bundle";
	public static final String PROTOCOL_CACHE_CDN = "papaya_cache_cdn";
	/**
	 * Starts with a double quote, so it matches a cache name where it opens a quoted string.
	 */
	public static final String PROTOCOL_CACHE_PREFIX = "\"papaya_cache";
	public static final String CONTENT_WEB_BUNDLE_PREFIX = "file:///android_asset/";
	/**
	 * Not final, so code can reassign it at runtime.
	 */
	public static String CONTENT_WEB_CACHE_PREFIX = "content://com.jalvedex.package.webcache/cache/";
	public static final int K_HTTP_CONNECTION_TIMEOUT = 15000;
	public static final int K_TCP_CONNECTION_TIMEOUT = 60000;
	public static final int K_HTTP_CONNECTION_MAX = 4;
	public static final int K_TCP_REQUEST_MAX = 2;
	public static final int CONNECTION_HTTP = 0;
	public static final int CONNECTION_TCP  = 1;
	
	public static final int REQUEST_FILE = 0;
	public static final int REQUEST_CSS  = 1;
	public static final int REQUEST_FORM = 2;

	/**
	 * Looks up an id resource by name in the app's own package; getIdentifier returns 0 when no
	 * such id exists.
	 */
	private static int getViewId(Context context, String id)
	{
		Resources res = context.getResources();
		return res.getIdentifier(id, "id", context.getPackageName());
	}

	@SuppressLint("NewApi") public static void showStatusBarNotification(Context _ctx, String title, String content, int number, PendingIntent contentIntent,int id) {
		PackageManager pm = _ctx.getPackageManager();
		
		Notification n = new Notification();
		n.when = System.currentTimeMillis();
		
		try {
			// If the package lookup fails, the icon stays 0 and the notification is still posted.
			n.icon = pm.getApplicationInfo(_ctx.getPackageName(), 0).icon; // 应用的icon
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		n.number = number; 
		
		// The layout must provide views named af_title and af_desc, all looked up by name at
		// runtime.
		int lid = _ctx.getResources().getIdentifier("ppy_notification_type3", "layout", _ctx.getPackageName());
		RemoteViews contentView = new RemoteViews(_ctx.getPackageName(), lid); // 通知bar样式
		int af_title_id = getViewId(_ctx, "af_title");
		int af_desc_id = getViewId(_ctx, "af_desc");
		contentView.setTextViewText(af_title_id, title); // 通知标题
		contentView.setTextViewText(af_desc_id, content); // 通知内容
		n.contentView = contentView;
		n.tickerText = content; // 弹出的提示
		n.contentIntent = contentIntent;
		n.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		n.sound = Uri.parse("android.resource://" + _ctx.getPackageName() + "/raw/notification");
		NotificationManager nm = (NotificationManager) _ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with an id that is already showing replaces that notification.
		nm.notify(id, n); // 发动通知
	}
}
