package com.jalvedex.base;

import android.content.Context;

import com.jalvedex.utils.LogUtils;

/** Finds the app's resources by name (no R class) and holds the package name and version code. */
public class RR {
	public static String PACKAGE_NAME = null;
	public static int VERSION = 0;
	private static Context context;

	private RR() {}

	public static void setup(Context ctx) {
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		PACKAGE_NAME = ctx.getPackageName();
		try {
			VERSION = ctx.getPackageManager().getPackageInfo(PACKAGE_NAME, 0).versionCode;
		} catch (Exception e) {
			LogUtils.w(e, "Failed to get version of %s", PACKAGE_NAME);
		}
	}

	private static Context context() {
		Context ctx = EngineManager.getApplicationContext();
		return ctx != null ? ctx : context;
	}

	private static int identifier(String name, String type) {
		Context ctx = context();
		if (ctx == null)
			return 0;
		return ctx.getResources().getIdentifier(name, type, PACKAGE_NAME != null ? PACKAGE_NAME : ctx.getPackageName());
	}

	public static int stringID(String name) {
		return identifier(name, "string");
	}

	/** The string resource of that name; the name itself when there is none. */
	public static String getString(String name) {
		int id = stringID(name);
		if (id == 0) {
			LogUtils.w("string resource not found: %s", name);
			return name;
		}
		return context().getString(id);
	}

	/** The drawable resource of that name; the app icon instead when there is none and iconFallback is set. */
	public static int drawableID(String name, boolean iconFallback) {
		int id = identifier(name, "drawable");
		if (id == 0 && iconFallback)
			id = identifier("icon", "drawable");
		return id;
	}
}
