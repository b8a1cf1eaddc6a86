/*
 * Process-wide build and logging switches kept as static fields, some fixed and some changeable at
 * runtime.
 */
package com.jalvedex.base;

import android.util.Log;

public class BaseConfig {
	public static final String TAG = "papaya";

	public static final int VERSION = 150;
	public static String SOURCE;
	public static String LANG;
	
	public static boolean DEV_BUILD = false;

	public static boolean CLIENT_VERIFY = false;
	// can be toggled in game.config through iab=0/1
	public static boolean IN_APP_BILLING = true;

	public static final boolean LOG_LINE_NUMBER = false;
	public static final int MODEL = 6;
	/**
	 * Computed once when the class loads, so a later change to DEV_BUILD does not change it.
	 */
	public static int MIN_LOG_LEVEL = DEV_BUILD ? Log.DEBUG : Log.INFO;
}//end class
