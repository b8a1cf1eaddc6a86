/*
 * Wraps an Android SQLite database, kept in memory or in an app database file, behind synchronized
 * helpers that log SQL failures and return a fallback value (false, -1 or null) instead of
 * throwing. The constructor opens the store, recovers from a failed open by deleting the file and
 * reopening it, then calls createInitialTables so the kv table exists before any key-value call.
 * The kv helpers save each value with a write time and a life, both in seconds, and reads skip
 * rows whose life has run out. Static helpers open memory or file databases and turn bind
 * arguments into strings.
 */
package com.jalvedex.game.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.jalvedex.base.EngineManager;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.Closeable;

public class Database implements Closeable {
	public static final class Scope {
		public static final int Undefined = 0;
		public static final int Page = 1;
		public static final int Window = 2;
		public static final int Connection = 3;
		/**
		 * application instance 
		 */
		public static final int Session = 4;
		/**
		 * single user account
		 */
		public static final int User = 5;
		/**
		 * global scope
		 */
		public static final int Global = 6;
	}

	/**
	 * Stays null for memory databases; dropDatabase passes it to deleteDatabase.
	 */
	private String _dbFilename;
	private String _dbId;
	/**
	 * Package-visible so subclasses in this package can run their own SQL; each helper checks it
	 * for null before use.
	 */
	SQLiteDatabase db;
	private boolean _memory;
	/**
	 * The manager stores the scope it opened this database under here, and dropDB reads it back to
	 * find the right cache map.
	 */
	int _scope;
	protected Database(String dbFilename, Context context) {
		this(dbFilename, true, context);
	}

	/**
	 * With failRecover false, a failed open still deletes the file before the RuntimeException is
	 * thrown; with true, the second open is not guarded, so a repeat failure propagates.
	 */
	protected Database(String dbFilename, boolean failRecover, Context context) {
		if (null == context) {
			context = EngineManager.getApplicationContext();
		}
		this._dbFilename = dbFilename;
		if (dbFilename == null) {
			// SQLiteDatabase.create(null) gives a database that lives only in memory and
			// disappears on close.
			db = SQLiteDatabase.create(null);
			_memory = true;
		} else {
			_memory = false;
			try {
				db = context.openOrCreateDatabase(dbFilename, 0, null);
			} catch (Exception e) {
				LogUtils.e(e, "Failed to open " + dbFilename);
				IOUtils.deleteFile(context.getDatabasePath(dbFilename));
				LogUtils.i("deleted corrupted db " + dbFilename);
				if (!failRecover)
					throw new RuntimeException(e);
				db = context.openOrCreateDatabase(dbFilename, 0, null);
			}
		}
		// Subclasses override this to set their own schema, and it runs inside the constructor,
		// before any subclass constructor body.
		this.createInitialTables();
	}

	public String getDbId() {
		return _dbId;
	}

	public void setDbId(String dbId) {
		this._dbId = dbId;
	}

	public int getScope() {
		return _scope;
	}

	public void setScope(int scope) {
		this._scope = scope;
	}

	public boolean isMemory() {
		return _memory;
	}

	public String getDbFilename() {
		return _dbFilename;
	}

	protected void createInitialTables() {
		// The primary key on key lets REPLACE in kvSave overwrite the existing row instead of
		// adding a second one.
		this.createTable("create table if not exists kv (key text, value text, utime integer, life integer, primary key(key))");

	}

	public synchronized boolean createTable(String sql) {
		boolean ret = false;
		if (this.db != null) {
			try {
				this.db.execSQL(sql);
				ret = true;
			} catch (SQLException e1) {
				LogUtils.e(e1, "Failed to create table with sql %s", sql);
			}
		}
		return ret;
	}

	public synchronized int countForTable(String table) {
		// -1 means no database or a failed query, so callers can tell it apart from an empty
		// table's 0.
		int count = -1;
		if (this.db != null) {
			SQLiteStatement statement = null;
			try {
				// The table name is joined into the SQL text, so it must be a bare name, not a
				// value to bind.
				statement = this.db.compileStatement("select count(1) from " + table);
				count = (int) statement.simpleQueryForLong();
			} catch (SQLException e) {
				LogUtils.e(e, "failed to execute countForTable %s", table);
			} finally {
				if (statement != null) statement.close();
			}
		}
		return count;
	}

	public void setSynchronousLevel(int level) {
		update("PRAGMA synchronous=" + level);
	}

	public synchronized boolean update(String sql, Object... args) {
		boolean ret = false;
		if (this.db != null) {
			try {
				// Calling update(sql, (Object[]) null) therefore runs the SQL with no bound
				// values.
				if (args == null)
					args = new Object[0];
				this.db.execSQL(sql, args);
				ret = true;
			} catch (SQLException e) {
				LogUtils.e(e, "failed to update %s, args %s", sql, LangUtils.toString(args));
			}
		}
		return ret;
	}

	/**
	 * Returns one row per result row and one column per selected column, or null when the database
	 * is missing or the query or read fails.
	 */
	public synchronized Object[][] newQueryResult(String sql, Object[] args) {
		Object[][] ret = null;
		if (this.db != null) {
			Cursor cursor = null;
			try {
				cursor = this.db.rawQuery(sql, Database.convertBindArgs(args));
			} catch (Exception e1) {
				LogUtils.e(e1, "Failed to rawQuery %s: %s", sql, LangUtils.toString(args));
			}
			if (cursor != null) {
				try {
					final int cols = cursor.getColumnCount();
					ret = new Object[cursor.getCount()][cols];
					int i = 0;
					while (cursor.moveToNext()) {
						for (int j = 0; j < cols; j++) {
							// Every cell is read as a string, so numbers come back as text and SQL
							// NULL as null.
							ret[i][j] = cursor.getString(j);
						}
						i++;
					}
				} catch (Exception e) {
					LogUtils.e(e, "Failed to execute newQueryResult");
				} finally {
					cursor.close();
				}
			}
		}
		return ret;
	}

	public synchronized void kvSave(String key, String value, long time, int life) {
		if (this.db != null) {
			try {
				this.db.execSQL("REPLACE INTO kv (key, value, utime, life) VALUES (?, ?, ?, ?)", new Object[] { key, value, time, life });
			} catch (Exception e) {
				LogUtils.e(e, "Failed to kvSave (%s, %s), %d, %d", key, value, time, life);
			}
		}
	}

	public void kvSave(String key, String value) {
		// Time is stored in whole seconds to match the comparison in newKV; a life of -1 means the
		// entry never expires.
		this.kvSave(key, value, System.currentTimeMillis() / 1000, -1);
	}

	public void kvSave(String key, String value, int life) {
		this.kvSave(key, value, System.currentTimeMillis() / 1000, life);
	}

	public void kvSaveInt(String key, int value, int life) {
		this.kvSave(key, String.valueOf(value), System.currentTimeMillis() / 1000, life);
	}

	public synchronized String newKV(String key) {
		String ret = null;
		if (key != null && this.db != null) {
			Cursor cursor = null;
			try {
				// Expiry example: saved at utime 1000 with life 60, the row is returned while now
				// is 1059 or less and skipped from 1060 on.
				final String sql = LangUtils.format("SELECT value FROM kv WHERE key=? AND ( life = -1 OR (utime +life) > %d)",
						System.currentTimeMillis() / 1000);
				cursor = this.db.rawQuery(sql, new String[] { key });
				// key is the primary key, so at most one row can match.
				if ((cursor != null) && cursor.moveToNext()) {
					ret = cursor.getString(0);
				}
			} catch (Exception e) {
				LogUtils.e(e, "Failed to execute newKV %s", key);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return ret;
	}

	public int kvInt(String key, int defaultValue) {
		// Missing, expired or failed lookups reach LangUtils.intValue as null, together with the
		// default.
		return LangUtils.intValue(this.newKV(key), defaultValue);
	}

	public boolean deleteKv(String key) {
		return this.update("delete from kv where key=?", key);
	}

	@Override
	public void close() {
		if (this.db != null) {
			this.db.close();
		}
	}

	@CheckForNull
	public static String[] convertBindArgs(Object[] args) {
		String[] ret;
		if (args == null) {
			ret = null;
		} else {
			ret = new String[args.length];
			for (int i = 0; i < args.length; ++i) {
				final Object arg = args[i];
				if (arg == null) {
					LogUtils.w("null binding is not supported on Android, %s", LangUtils.toString(args));
					ret[i] = "";
				} else {
					ret[i] = arg.toString();
				}
			}
		}

		return ret;
	}

	public static Database openMemoryDatabase() {
		// Null filename selects the in-memory path, and null context falls back to the engine's
		// application context.
		return new Database(null, null);
	}

	public static Database openFileDatabase(String filename) {
		return new Database(filename, null);
	}

	public boolean dropDatabase() {
		// Uses the engine's application context, not the one given to the constructor; the
		// manager's dropDB calls close first.
		return EngineManager.getApplicationContext().deleteDatabase(this._dbFilename);
	}

}
