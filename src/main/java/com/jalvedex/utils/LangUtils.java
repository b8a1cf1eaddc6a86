/*
 * Static helpers that convert loosely typed values to ints and strings, read JSON fields
 * null-safely and create classes by name. Byte arrays are treated as UTF-8 text throughout, which
 * links intValue, the decode and encode pairs and toString(Object[]). The parsing and
 * instantiation helpers return a default or null when they fail, logging through LogUtils; dumps
 * lets failures through.
 */
package com.jalvedex.utils;

import com.jalvedex.potp.util;

import java.lang.ref.Reference;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LangUtils {
	static final Charset UTF8 = Charset.forName("UTF-8");

	private LangUtils() {}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static int intValue(Object o) {
		return intValue(o, 0);
	}

	public static int intValue(Object o, int defaultValue) {
		// Numbers are narrowed, not parsed (a Double 7.9 gives 7); a byte[] is decoded as UTF-8
		// first, so the bytes of "42" give 42; other types such as Boolean yield the default.
		if (o instanceof Number) return ((Number) o).intValue();
		String s = o instanceof byte[] ? utf8_decode(o) : o instanceof String ? (String) o : null;
		if (s != null) {
			try {
				// Trimming lets " 7 " parse; "7.5" or a value beyond the int range falls through
				// to the default.
				return Integer.parseInt(s.trim());
			} catch (NumberFormatException e) {
				// not a number, use the default
			}
		}
		return defaultValue;
	}

	/** A script string (byte[] of UTF-8) or a plain String as a String; other values through toString. */
	public static String utf8_decode(Object o) {
		if (o == null) return null;
		if (o instanceof byte[]) return new String((byte[]) o, UTF8);
		return o.toString();
	}

	public static byte[] utf8_encode(String s) {
		return s == null ? null : s.getBytes(UTF8);
	}

	public static String utf8String(byte[] data, String defaultValue) {
		return data == null ? defaultValue : new String(data, UTF8);
	}

	public static byte[] getBytes(String s) {
		return utf8_encode(s);
	}

	public static String objectToString(Object o) {
		return utf8_decode(o);
	}

	public static String format(String fmt, Object... args) {
		return String.format(Locale.US, fmt, args);
	}

	public static String toString(Object[] objs) {
		if (objs == null) return "null";
		StringBuilder b = new StringBuilder("[");
		for (int i = 0; i < objs.length; i++) {
			if (i > 0) b.append(", ");
			// A null element appends as "null": {bytes of "a", 3, null} gives "[a, 3, null]".
			b.append(objectToString(objs[i]));
		}
		return b.append(']').toString();
	}

	public static String toString(JSONObject json, String defaultValue) {
		return json == null ? defaultValue : json.toString();
	}

	public static StringBuilder acquireStringBuilder(int capacity) {
		return new StringBuilder(Math.max(capacity, 16));
	}

	public static String releaseStringBuilder(StringBuilder b) {
		// The text is read first, since setLength(0) empties the builder.
		String s = b.toString();
		releaseOnly(b);
		return s;
	}

	public static void releaseOnly(StringBuilder b) {
		if (b != null) b.setLength(0);
	}

	/** Drops the entries whose referent has been collected. */
	public static void clearReferences(Map<?, ? extends Reference<?>> map) {
		if (map == null) return;
		for (Iterator<? extends Reference<?>> it = map.values().iterator(); it.hasNext();) {
			Reference<?> ref = it.next();
			// Entries holding a null reference are dropped too; removing through the iterator
			// keeps the loop valid while the map shrinks.
			if (ref == null || ref.get() == null) it.remove();
		}
	}

	public static boolean existClass(String name) {
		try {
			// Any Throwable, including linkage errors, counts as absent; forName also runs the
			// class's static initializers.
			Class.forName(name);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/** An instance of class sub when it exists, else of class base; null when neither can be made. */
	public static Object newSubClassInstance(String sub, String base) {
		try {
			// Any failure on sub, including a missing no-argument constructor or one that throws,
			// falls back to base without logging; only the second failure is logged.
			return Class.forName(sub).newInstance();
		} catch (Throwable t) {
			try {
				return Class.forName(base).newInstance();
			} catch (Throwable t2) {
				LogUtils.e(t2, "failed to instantiate %s or %s", sub, base);
				return null;
			}
		}
	}

	public static JSONObject parseJsonObject(String s) {
		// Null or empty text gives null without a warning.
		if (isEmpty(s)) return null;
		try {
			return new JSONObject(s);
		} catch (JSONException e) {
			LogUtils.w("not a json object: %s", s);
			return null;
		}
	}

	public static JSONObject getJsonObject(JSONObject json, String key) {
		return json == null ? null : json.optJSONObject(key);
	}

	public static JSONArray getJsonArray(JSONObject json, String key) {
		return json == null ? null : json.optJSONArray(key);
	}

	public static int getJsonInt(JSONObject json, String key) {
		return getJsonInt(json, key, 0);
	}

	public static int getJsonInt(JSONObject json, String key, int defaultValue) {
		return json == null ? defaultValue : json.optInt(key, defaultValue);
	}

	public static String getJsonString(JSONObject json, String key) {
		// A missing key and a JSON null both give null; other values come back as text, so a
		// number 5 gives "5".
		return json == null || json.isNull(key) ? null : json.optString(key);
	}

	public static byte[] dumps(Object value) {
		return util.dumps(value);
	}

	public static Object loads(byte[] data) {
		if (data == null) return null;
		try {
			// Only RuntimeException is caught; the warning names the byte count, not the data.
			return util.loads(data);
		} catch (RuntimeException e) {
			LogUtils.w(e, "failed to loads %d bytes", data.length);
			return null;
		}
	}
}
