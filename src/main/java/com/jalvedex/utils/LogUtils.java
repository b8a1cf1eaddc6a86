/*
 * Writes formatted messages to the Android log under one tag, dropping those below the configured
 * minimum level; the public methods differ only in level and in whether a throwable's stack trace
 * is appended.
 */
package com.jalvedex.utils;

import android.util.Log;

import com.jalvedex.base.BaseConfig;

public final class LogUtils {
	/**
	 * True when debug messages pass the level check in log.
	 */
	public static final boolean D = BaseConfig.MIN_LOG_LEVEL <= Log.DEBUG;

	private LogUtils() {}

	public static void d(String fmt, Object... args) {
		log(Log.DEBUG, null, fmt, args);
	}

	public static void i(String fmt, Object... args) {
		log(Log.INFO, null, fmt, args);
	}

	public static void w(String fmt, Object... args) {
		log(Log.WARN, null, fmt, args);
	}

	public static void w(Throwable t, String fmt, Object... args) {
		log(Log.WARN, t, fmt, args);
	}

	public static void e(String fmt, Object... args) {
		log(Log.ERROR, null, fmt, args);
	}

	public static void e(Throwable t, String fmt, Object... args) {
		log(Log.ERROR, t, fmt, args);
	}

	private static void log(int level, Throwable t, String fmt, Object... args) {
		// Filtering comes before formatting, so dropped messages cost no String.format.
		if (level < BaseConfig.MIN_LOG_LEVEL) return;
		try {
			String msg = String.valueOf(fmt);
			if (args != null && args.length > 0) {
				try {
					// Uses the default locale, unlike LangUtils.format, which fixes Locale.US.
					msg = String.format(msg, args);
				} catch (Exception ignored) {
					// keep the raw text: messages often hold '%' from encoded URLs
				}
			}
			if (t != null) msg = msg + '\n' + Log.getStackTraceString(t);
			Log.println(level, BaseConfig.TAG, msg);
		} catch (Throwable ignored) {
			// a logger never throws
		}
	}
}
