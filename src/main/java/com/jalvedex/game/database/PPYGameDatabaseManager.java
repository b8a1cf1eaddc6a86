/*
 * Process-wide registry of game databases, cached by scope and then by file name, so repeated
 * opens return the same object. openDatabase returns a cached database or creates one whose file
 * name is an MD5 of the id, prefixed with the session user id except in the global public scope.
 * clear closes every cached database and discards the singleton, and dropDB removes one database,
 * closes it and deletes its file.
 */
package com.jalvedex.game.database;

import com.jalvedex.base.EngineManager;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.util.Collection;
import java.util.HashMap;

public class PPYGameDatabaseManager {
	private static PPYGameDatabaseManager ourInstance = null;

	public static synchronized PPYGameDatabaseManager getInstance() {
		if (ourInstance == null) {
			ourInstance = new PPYGameDatabaseManager();
		}
		return ourInstance;
	}

	static final String DEFAULTDATABASE = "__default__";

	/**
	 * The outer key is the scope; the inner key is the file name, which createDatabase also stores
	 * as the database's dbId.
	 */
	private HashMap<Integer, HashMap<String, PPYGameDatabase>> _scopeMap = new HashMap();

	protected HashMap<String, PPYGameDatabase> ensureMap(int scope) {
		HashMap<String, PPYGameDatabase> dict = _scopeMap.get(scope);
		if (dict == null) {
			dict = new HashMap();
			_scopeMap.put(scope, dict);
		}
		return dict;
	}
	private String getDBName(String dbId, int scope) {
		// Example: id "__default__" with scope 0 and user 7 gives "game.7.<md5>.db", while scope 1
		// (ATTR_GLOBAL_PUBLIC) gives "game.<md5>.db".
		String md5 = IOUtils.md5(dbId);
		String fn;
		if (scope == PPYGameDatabase.ATTR.ATTR_GLOBAL_PUBLIC) {
			fn = LangUtils.format("game.%s.db", md5);
		} else {
			fn = LangUtils.format("game.%d.%s.db", EngineManager.getGameSession().getUID(), md5);
		}
		return fn;
	}

	protected PPYGameDatabase createDatabase(String dbId, int scope) {
		String fn = getDBName(dbId, scope);
		PPYGameDatabase db = new PPYGameDatabase(fn);
		// Setting dbId to the file name makes addDatabase's key match the key findDatabase builds
		// with getDBName.
		db.setDbId(fn);
		db.setScope(scope);
		this.addDatabase(db, scope);
		return db;
	}

	public synchronized PPYGameDatabase findDatabase(String dbId, int scope) {
		PPYGameDatabase db = null;
		HashMap<String, PPYGameDatabase> map = _scopeMap.get(scope);
		if (null != map) {
			db = map.get(getDBName(dbId, scope));
		}
		return db;
	}

	public synchronized PPYGameDatabase openDatabase(int scope) {
		return this.openDatabase(DEFAULTDATABASE, scope);
	}

	public synchronized PPYGameDatabase openDatabase(int gameid, int scope) {
		return this.openDatabase(DEFAULTDATABASE, scope);
	}

	public synchronized PPYGameDatabase openDatabase(String dbId, int scope) {
		PPYGameDatabase db = findDatabase(dbId, scope);
		if (null == db) {
			db = this.createDatabase(dbId, scope);
		}
		return db;
	}

	public synchronized void addDatabase(PPYGameDatabase db, int scope) {
		if (db != null && db.getDbId() != null) {
			final HashMap<String, PPYGameDatabase> dict = this.ensureMap(scope);
			// The first database registered under a name is kept; a later duplicate is only warned
			// about and is not closed.
			if (!dict.containsKey(db.getDbId())) {
				dict.put(db.getDbId(), db);
			} else {
				LogUtils.w("key already exists %s", db.getDbId());
			}
		} else {
			LogUtils.e("db or db name is null %s", db);
		}
	}

	public synchronized void clear() {
		// close all databases
		final Collection<HashMap<String, PPYGameDatabase>> dbMaps = _scopeMap.values();
		for (HashMap<String, PPYGameDatabase> map : dbMaps) {
			for (Database db : map.values()) {
				db.close();
			}
		}

		_scopeMap.clear();
		// Dropping the singleton makes the next getInstance call build a new, empty manager.
		ourInstance = null;
	}

	public void dropDB(PPYGameDatabase db) {
		// Finds the cache map through the scope and dbId that createDatabase set on the database.
		HashMap<String, PPYGameDatabase> map = _scopeMap.get(db.getScope());
		if (map != null) {
			map.remove(db.getDbId());
		}
		db.close();
		db.dropDatabase();
	}
}
