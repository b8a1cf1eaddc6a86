/*
 * Specializes the key-value store so the value column is a blob holding objects serialized with
 * LangUtils.dumps and read back with LangUtils.loads. Base-class string writes are sent through
 * kvSaveObject and string reads through kvGet, so plain and object calls share one stored format,
 * and newKV yields a value only when the stored object is a String. A best score is also kept
 * under a fixed key.
 */
package com.jalvedex.game.database;

import android.content.Context;
import android.database.Cursor;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

public class PPYGameDatabase extends Database {
	public static class ATTR {
		/**
		 * database is private and only used by current logined user
		 */
		public static final int ATTR_USER_PRIVATE = 0;
		public static final int ATTR_GLOBAL_PUBLIC = 1;
		public static final int ATTR_USER_PUBLIC = 2;
		public static final int ATTR_GLOBAL_PRIVATE = 3;
	}

	public PPYGameDatabase(String dbFileName) {
		// Reads the static context set by setContext; if that is still null, the base constructor
		// uses the engine's application context.
		super(dbFileName, context);
	}

	public static Context context = null;

	/**
	 * global usage, set the context before using Database
	 */
	public static void setContext(Context ctx) {
		PPYGameDatabase.context = ctx;
	}

	public int getBestScore() {
		return kvInt("__bestscore__", 0);
	}

	/**
	 * Example: with 50 stored, setBestScore(40) writes nothing and returns 50, while
	 * setBestScore(70) writes 70 and returns 70.
	 */
	public int setBestScore(int score) {
		int old = getBestScore();
		if (old < score) {
			kvSaveInt("__bestscore__", score, -1);
		}
		return Math.max(old, score);
	}

	@Override
	public int kvInt(String key, int defaultValue) {
		return LangUtils.intValue(this.newKV(key), defaultValue);
	}

	@Override
	protected void createInitialTables() {
		// "if not exists" leaves an existing kv table as it is, whatever its value column type.
		this.createTable("create table if not exists kv (key text, value blob, utime integer, life integer, primary key(key))");
	}

	public synchronized void kvSaveObject(String key, Object value, long time, int life) {
		if (this.db != null) {
			try {
				this.db.execSQL("REPLACE INTO kv (key, value, utime, life) VALUES (?, ?, ?, ?)", new Object[] { key, LangUtils.dumps(value), time,
						life });
			} catch (Exception e) {
				LogUtils.e("Failed to kvSave (%s, %s), %d, %d", key, value, time, life);
			}
		}
	}

	public synchronized void kvSaveObject(String key, Object value) {
		kvSaveObject(key, value, System.currentTimeMillis() / 1000, -1);
	}

	@Override
	public synchronized void kvSave(String key, String value, long time, int life) {
		// Strings are serialized like any other object, so text and objects are stored the same
		// way.
		this.kvSaveObject(key, value, time, life);
	}

	@Override
	public synchronized String newKV(String key) {
		Object newKV = this.kvGet(key);
		// A stored non-String object, such as an Integer, comes back here as null.
		return newKV instanceof String ? (String) newKV : null;
	}

	public synchronized Object kvGet(String key) {
		byte[] ret = null;
		if (key != null && this.db != null) {
			Cursor cursor = null;
			try {
				final String sql = LangUtils.format("SELECT value FROM kv WHERE key=? AND ( life = -1 OR (utime +life) > %d)",
						System.currentTimeMillis() / 1000);
				cursor = this.db.rawQuery(sql, new String[] { key });
				if ((cursor != null) && cursor.moveToNext()) {
					ret = cursor.getBlob(0);
				}
			} catch (Exception e) {
				LogUtils.e(e, "Failed to execute newKV %s", key);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}

		// Null is returned both when no live row exists and when loads cannot rebuild the bytes;
		// only the latter is logged.
		final Object load = ret == null ? null : LangUtils.loads(ret);
		if (ret != null && load == null) {
			LogUtils.e("Failed to load byte[] for %s", key);
		}
		return load;
	}
}
