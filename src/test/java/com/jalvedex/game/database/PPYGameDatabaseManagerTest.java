/*
 * Tests the database manager under Robolectric, with each test starting from a user-private "save"
 * database for uid 1001. tearDown clears the manager and destroys the engine, so the singleton
 * starts fresh in each test. One test checks that the scope shapes the database id, that reopening
 * returns the same instance, that script values round-trip through JSON, and that the best score
 * only rises. The other checks key-value expiry, table counts, raw queries and dropping the
 * database file.
 */
package com.jalvedex.game.database;

import android.content.Context;

import com.jalvedex.base.EngineManager;
import com.jalvedex.utils.IOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.jalvedex.game.GameHttpRequestManager.*;
import static com.jalvedex.game.database.PPYGameDatabase.ATTR.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PPYGameDatabaseManagerTest {
	private PPYGameDatabaseManager dm;
	private PPYGameDatabase mine;

	@Before
	public void setUp() throws Exception {
		EngineManager.initialize(RuntimeEnvironment.getApplication());
		// The uid must be set before openDatabase because the user-private id embeds it, as the
		// "game.1001." prefix in the first test shows.
		EngineManager.getGameSession().setUID(1001);
		dm = PPYGameDatabaseManager.getInstance();
		mine = dm.openDatabase("save", ATTR_USER_PRIVATE);
	}

	@After
	public void tearDown() {
		dm.clear();
		EngineManager.destroy();
	}

	@Test
	public void scopesAndScriptValues() {
		String md5 = IOUtils.md5("save");
		assertEquals("game." + md5 + ".db", dm.openDatabase("save", ATTR_GLOBAL_PUBLIC).getDbId());
		assertEquals("game.1001." + md5 + ".db", mine.getDbId());
		assertSame(mine, dm.openDatabase("save", ATTR_USER_PRIVATE));
		String json = "{\"k\":[300,\"x\"]}";
		mine.kvSaveObject("m", jsonString2java(json));
		assertEquals(json, jsonDumps(mine.kvGet("m")));
		// setBestScore answers the stored best: 5 after saving 5, and still 5 after 3, because a
		// lower score does not replace it.
		assertEquals(5, mine.setBestScore(5));
		assertEquals(5, mine.setBestScore(3));
		assertEquals(5, mine.getBestScore());
	}

	@Test
	public void expiryDropAndQueries() {
		long now = System.currentTimeMillis() / 1000;
		// Both entries were saved ten seconds ago. "old" lives 5 seconds, so it has expired and
		// reads back null; "new" lives 60 seconds and is still live. The table still counts 2
		// rows, so an expired row stays stored.
		mine.kvSaveObject("old", 1, now - 10, 5);
		mine.kvSaveObject("new", 2, now - 10, 60);
		assertNull(mine.kvGet("old"));
		assertEquals(2, mine.kvGet("new"));
		assertEquals(2, mine.countForTable("kv"));
		// Bad input gives a sentinel rather than an exception: -1 for a missing table, and null
		// for SQL that does not parse.
		assertEquals(-1, mine.countForTable("none"));
		assertArrayEquals(new Object[][] {{"new"}}, mine.newQueryResult("select key from kv where key=?", new Object[] {"new"}));
		assertNull(mine.newQueryResult("select from", null));
		Context c = RuntimeEnvironment.getApplication();
		assertTrue(c.getDatabasePath(mine.getDbId()).exists());
		dm.dropDB(mine);
		assertFalse(c.getDatabasePath(mine.getDbId()).exists());
		assertNull(dm.findDatabase("save", ATTR_USER_PRIVATE));
	}
}
