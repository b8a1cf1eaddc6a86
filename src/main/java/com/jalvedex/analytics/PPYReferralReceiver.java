/*
 * Receives the Play Store install-referrer broadcast, normalises the referrer string and caches it
 * in static fields, in shared preferences and in a private file, then reports it to a server.
 * Readers call getReferrer, getReferrals, getReferrerValue or getReferralJSON, and each first runs
 * loadReferrer to fill the static cache from preferences, then from the file, and otherwise from
 * an empty string. The referrer is parsed into key/value pairs, split on '&' and then on the first
 * '='. The report runs on a new thread and stores KEY_REFERRER_REPORT_TIME only when the server
 * answers exactly "1", so until then each broadcast or call to sendReferrerReport may send it
 * again. Small HTTP helpers open a URL with gzip support and read the body as UTF-8 text.
 */
package com.jalvedex.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.appflood.AFReferralReceiver;
import com.jalvedex.base.RR;
import com.jalvedex.game.GameUtils;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PPYReferralReceiver extends BroadcastReceiver {
	public static final String KKP_GAME_PREFERENCE = "dorvaren_game_preference";
	public static final String KEY_REFERRER_REPORT_TIME = "dorvaren_referrer_reported";
	public static final String KEY_REFERRER = "dorvaren_referrer";
	public static final String FILE_REFERRER = "dorvaren_file_referrer";
	
	/**
	 * When true, onReceive returns at once and ignores the broadcast.
	 */
	private static boolean from_papaya = false;
	/**
	 * Null means not loaded yet, which is what makes loadReferrer read storage; an empty string
	 * means loaded but absent.
	 */
	private static String referrer_string = null; 
	/**
	 * Parsed form of referrer_string; each reparse replaces the whole map rather than editing it.
	 */
	private static HashMap<String, String> referrals = new HashMap<String, String>();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(from_papaya) return;
		
		// The application context is used because the report thread captures it and runs after
		// this receiver returns.
		if(intent != null && context != null&& intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
			Context applicationContext = context.getApplicationContext();
			String referrer = intent.getStringExtra("referrer");

            LogUtils.i("referrer", referrer);
            
			SharedPreferences settings = applicationContext.getSharedPreferences(KKP_GAME_PREFERENCE, 0);
			
			// A broadcast with no referrer wipes both stored copies and sets the cache to empty,
			// so later loads cannot fall back to an older value.
			if(referrer == null) {
				LogUtils.i("referrer is null");
				try {
					SharedPreferences.Editor editor = settings.edit();
					editor.remove(KEY_REFERRER);
					editor.commit();
				} catch (Exception e) {
					LogUtils.w(e, "Failed to clear referrer");
				}
				IOUtils.deleteFile(applicationContext.getFileStreamPath(FILE_REFERRER));
				referrer_string = "";
				referrals = parseReferrer(referrer_string);
			}else {
				// Reset to null so the fallback below can tell whether decoding produced a result.
				referrer_string = null;
				try {
					// Only a referrer with no '&' is URL-decoded, so "utm_source%3Dabc%26x%3D1"
					// becomes "utm_source=abc&x=1", while "a=1&b=2" is only trimmed.
					if(!referrer.contains("&")) {
						referrer_string = Uri.decode(referrer.trim());
					}
				} catch (Exception e) {
					LogUtils.w(e, "Failed to decode referrer");
				}
				// Falls back to the trimmed raw string when it contained '&' or when decoding
				// threw.
				if(referrer_string == null) referrer_string = referrer.trim();
				
				referrals = parseReferrer(referrer_string);
				
				LogUtils.i("referrer: "+referrer_string);
				
				// Saved both to preferences and to a private file so loadReferrer has a second
				// source if one read fails.
				try {
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(KEY_REFERRER, referrer_string);
					editor.commit();
				} catch (Exception e) {
					LogUtils.w(e, "Failed to save referrer");
				}
				try {
					IOUtils.writeBytesToFile(applicationContext.getFileStreamPath(FILE_REFERRER), referrer_string.getBytes("UTF-8"));
				} catch (Exception e) {
					LogUtils.w(e, "Failed to save referrer in file");
				}
			}
			
			// Both calls run whether or not the saves above succeeded, since each save failure is
			// only logged.
			sendReferrerReport(applicationContext);
			new AFReferralReceiver().onReceive(applicationContext, intent);
		}
	}
	
	/**
	 * Does nothing once referrer_string is non-null, so only the first call reads storage.
	 * Preferences take precedence over the file, and if both are missing the cache becomes an
	 * empty string with an empty map.
	 */
	private static void loadReferrer(Context context) {
		if(referrer_string == null) {
			try {
				SharedPreferences settings = context.getSharedPreferences(KKP_GAME_PREFERENCE, 0);
				referrer_string = settings.getString(KEY_REFERRER, null);
			} catch (Exception e) {
				LogUtils.w(e, "Failed to read referrer from preference");
			}
			if(referrer_string == null) {
				try {
					referrer_string = IOUtils.stringFromStream(context.openFileInput(FILE_REFERRER));
				} catch (Exception e) {
					LogUtils.i("Failed to read referrer from file: "+e);
				}
			}
			if(referrer_string == null) referrer_string = "";
			referrals = parseReferrer(referrer_string);			
		}
	}
	
	private static HashMap<String, String> parseReferrer(String referrer) {
		// A new map is returned on every path, never null.
		HashMap<String, String> m = new HashMap<String, String>();
		
		if(LangUtils.isEmpty(referrer)) return m;
		
		try {
			// Splits on '&' and each token at its first '=', so "a=1&b=x=y&c" gives {a=1, b=x=y}
			// and drops c; a repeated key keeps its last value, and nothing is URL-decoded here.
			String[] tokens = referrer.split("&");
			for(String token: tokens) {
				int index = token.indexOf('=');
				if(index != -1) {
					String key = token.substring(0, index);
					String value = token.substring(index+1);
					m.put(key, value);
				}
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to parse referrer");
		}
		return m;
	}
	
	public static String getReferrer(Context context) {
		loadReferrer(context);
		return referrer_string;
	}
	
	public static Map<String, String> getReferrals(Context context) {
		loadReferrer(context);
		return referrals;
	}
	
	/**
	 * Returns defaultValue only when the key is absent; a token like "a=" maps to the empty
	 * string, which is returned instead of the default.
	 */
	public static String getReferrerValue(Context context, String key, String defaultValue) {
		loadReferrer(context);
		
		String value = referrals.get(key);
		if(value != null) {
			value = referrals.get(key);
		}else {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Copies every parsed pair into a new JSONObject as a string; if a JSONException occurs, the
	 * pairs already added are returned.
	 */
	public static JSONObject getReferralJSON(Context context) {
		loadReferrer(context);

		JSONObject o = new JSONObject();
		try {
			for(String key: referrals.keySet()) {
				o.put(key, referrals.get(key));
			}
		} catch (JSONException e) {
			LogUtils.w(e, "Failed to convert to json");
		}

		return o;
	}
	
	public static final String REQUEST_URL = "http://connect.game-service.example:8080/social/referrer_report?";

	/**
	 * Sends only while no report time is stored. loadReferrer runs on the caller's thread before
	 * the worker starts, so the worker reads the already cached referrer_string.
	 */
	public static void sendReferrerReport(final Context context) {
		try {
			SharedPreferences preference = context.getSharedPreferences(PPYReferralReceiver.KKP_GAME_PREFERENCE, 0);
			long reported_time = preference.getLong(PPYReferralReceiver.KEY_REFERRER_REPORT_TIME, 0);
			if(reported_time <= 0) {
				loadReferrer(context);

				new Thread() {
					public void run() {
						try {
							RR.setup(context);

							String url = REQUEST_URL;

							// Query order is package, version, the optional device fields, then r
							// with the encrypted referrer; Uri.encode keeps '&' or '=' inside a
							// value from breaking the query.
							url += "package=" + Uri.encode(RR.PACKAGE_NAME) + "&";
							url += "version=" + RR.VERSION + "&";

							try {
								// Device fields are added only when the bundled game.config sets
								// enable_device_referrer to 1; any failure here is logged and the
								// report goes on without them.
								Map<String, String> config = IOUtils.mapFromStream(context.getAssets().open("game.config"), null);
								int enable = LangUtils.intValue(config.get("enable_device_referrer"), 0);
								if(enable == 1) {
									TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
									// device info
									String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
									String TELE_DEVICE_ID = tm.getDeviceId();
									url += "device1=" + Uri.encode(IOUtils.encrypt(ANDROID_ID)) + "&";
									url += "device2=" + Uri.encode(IOUtils.encrypt(TELE_DEVICE_ID)) + "&";
								}
							} catch (Exception e) {
								LogUtils.w("Failed to get tele info: "+e);
							}

							url += "r=" + Uri.encode(IOUtils.encrypt(referrer_string));
							LogUtils.w("url---" + url);

							URL reu = GameUtils.url(url);
							String ret = contentFromURL(reu);
							// Only an exact body of "1" marks the referrer as reported; any other
							// body, or null from a failed request, leaves the time unset so a
							// later call retries.
							if ("1".equals(ret)) {
								SharedPreferences settings = context.getSharedPreferences(KKP_GAME_PREFERENCE, 0);
								SharedPreferences.Editor editor = settings.edit();
								editor.putLong(KEY_REFERRER_REPORT_TIME, System.currentTimeMillis());
								editor.commit();

								LogUtils.i("checked market referrer");
							} else {
								LogUtils.i("invalid report response: " + ret);
							}
						} catch (Exception e) {
							LogUtils.w("Failed to report referrer: " + e);
						}
					}
				}.start();
				return;
			}
		} catch (Exception e) {
			LogUtils.w("Failed to send referrer: "+e);
		}
	}	

	/**
	 * Wraps the stream in a decompressor chosen from Content-Encoding, matched case-insensitively
	 * by substring with gzip tested before deflate; with no header or another encoding the raw
	 * stream is returned.
	 */
	public static InputStream getInputStream(@NonNull URLConnection con) throws Exception {
		InputStream ret = con.getInputStream();
		String encoding = con.getContentEncoding();
		if(encoding != null &&encoding.toLowerCase().contains("gzip")) {
			ret = new GZIPInputStream(ret);
		}else if(encoding != null &&encoding.toLowerCase().contains("deflate")) {
			ret = new InflaterInputStream(ret);
		}
		return ret;
	}
	
	/**
	 * Returns null for a null URL, a non-200 status or any exception, and otherwise an open stream
	 * the caller must close. It requests gzip, allows 10 s to connect and 30 s to read, and
	 * follows redirects.
	 */
	public static InputStream inputStreamFromURL(@CheckForNull URL url) {
		InputStream stream = null;
		if(url != null) {
			try {
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestProperty("Accept-Encoding", "gzip");
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(30000);
				connection.setInstanceFollowRedirects(true);
				connection.connect();
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
					stream = getInputStream(connection);
				else {
					LogUtils.w("inputstream error code %d", connection.getResponseCode());
					connection.disconnect();
				}
			} catch (Exception e) {
				LogUtils.w("failed to open inputstream, %s", e);
			}
		}
		
		return stream;
	}
	
	@CheckForNull
	public static String contentFromURL(URL url) {
		String r = null;
		InputStreamReader reader = null;
		StringBuilder b = LangUtils.acquireStringBuilder(1024);
		try {
			reader = new InputStreamReader(inputStreamFromURL(url), "utf-8");
			char buf[] = new char[1024];
			int len;
			while((len = reader.read(buf)) != -1) {
				b.append(buf, 0, len);
			}
			r = LangUtils.releaseStringBuilder(b);
		} catch (Exception e) {
			LogUtils.e("failed to get content from url: %s \n%s \n%s", url, r, e);
		} finally {
			IOUtils.close(reader);
			LangUtils.releaseOnly(b);
		}
		
		LogUtils.w("content from url %s, \n%s", url, r);
		return r;
	}
}//end class
