package com.jalvedex.game.utils;

import android.graphics.Bitmap;

import com.jalvedex.base.EngineManager;
import com.jalvedex.base.GameConstants;
import com.jalvedex.game.GameCache;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CacheFileDescriptorTest {
	private GameCache cache;

	@Before
	public void setUp() throws Exception {
		EngineManager.initialize(RuntimeEnvironment.getApplication());
		cache = EngineManager.getGameCache();
	}

	@After
	public void tearDown() {
		EngineManager.destroy();
	}

	private static CacheFileDescriptor cached(String path) {
		// Turns a relative path into a game-cache descriptor by prefixing the web-cache content
		// URL.
		return CacheFileDescriptor.fromPriaContentUrl(GameConstants.CONTENT_WEB_CACHE_PREFIX + path);
	}

	private static String text(CacheFileDescriptor fd) {
		return IOUtils.stringFromStream(fd.openInput());
	}

	@Test
	public void cacheFilesWrittenCopiedMovedListedMeasuredRemoved() {
		CacheFileDescriptor dir = cached("saves/slot"), a = cached("saves/slot/a"), b = cached("saves/slot/b"), c = cached("saves/c");
		// isDirectory answers an int rather than a boolean, with 1 for a directory.
		assertTrue(dir.mkdir(1));
		assertEquals(1, dir.isDirectory());
		assertTrue(a.writeData(LangUtils.utf8_encode("level 3")));
		// length counts the UTF-8 bytes: "level 3" is 7.
		assertEquals(7, a.length());
		assertTrue(CacheFileDescriptor.copy(a, b));
		// After the move, b is gone. The later move of a onto the existing c is refused, and c
		// keeps the copied text.
		assertTrue(CacheFileDescriptor.move(b, c));
		assertFalse(b.exist(cache));
		assertFalse(CacheFileDescriptor.move(a, c));
		assertEquals("level 3", text(c));
		// subFiles lists only direct children. c sits under saves, not saves/slot, and b was moved
		// away, so only a is listed.
		Vector listed = dir.subFiles();
		assertEquals(1, listed.size());
		assertEquals("level 3", text((CacheFileDescriptor) listed.get(0)));
		assertTrue(a.remove());
		// After removal, length answers -1 and the directory lists no children.
		assertEquals(-1, a.length());
		assertEquals(0, dir.subFiles().size());
	}

	@Test
	public void assetsListedOpenedAndCopiedButNeverChanged() {
		// The game-resources asset folder is expected to hold exactly one file, a PNG.
		Vector listed = CacheFileDescriptor.fromPriaContentUrl("file:///android_asset/game-resources").subFiles();
		assertEquals(1, listed.size());
		CacheFileDescriptor png = (CacheFileDescriptor) listed.get(0);
		assertTrue(png.exist(cache));
		byte[] bytes = IOUtils.dataFromStream(png.openInput());
		// A PNG file's signature has the ASCII letters PNG at offsets 1 to 3, so this checks that
		// real image bytes were read.
		assertEquals("PNG", new String(bytes, 1, 3));
		assertFalse(png.remove());
		// Assets are read-only. Removing one, moving one away and copying onto one all fail, while
		// copying an asset into the cache succeeds with the same length.
		assertFalse(CacheFileDescriptor.move(png, cached("png")));
		assertFalse(CacheFileDescriptor.copy(cached("png"), png));
		assertTrue(CacheFileDescriptor.copy(png, cached("png")));
		assertEquals(bytes.length, cached("png").length());
		assertNotNull(png.getFileDescriptor());
	}

	@Test
	public void bitmapsDecodedWithAndWithoutPpyHeader() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The PPY variant is the same PNG with the three bytes P, P, Y in front, so its array is 3
		// bytes longer.
		byte[] ppy = new byte[png.size() + 3];
		ppy[0] = 'P';
		ppy[1] = 'P';
		ppy[2] = 'Y';
		System.arraycopy(png.toByteArray(), 0, ppy, 3, png.size());
		cache.saveBytesWithKey("plain.png", png.toByteArray());
		cache.saveBytesWithKey("ppy.png", ppy);
		// Both keys must decode to the 3 by 2 bitmap, which shows that resourceImage skips a PPY
		// header.
		for (String key : new String[] {"plain.png", "ppy.png"}) {
			Bitmap bm = (Bitmap) cache.resourceImage(key);
			assertEquals(key, 3, bm.getWidth());
			assertEquals(key, 2, bm.getHeight());
		}
		// bitmapFromFD honours the config it is asked for, here RGB_565 instead of the ARGB_8888
		// the bitmap was created with.
		assertEquals(Bitmap.Config.RGB_565, cache.cacheFD("ppy.png").bitmapFromFD(Bitmap.Config.RGB_565).getConfig());
		// placeholder.png is never saved in this test, yet it is expected to load as an image 64
		// pixels wide.
		assertEquals(64, ((Bitmap) cache.resourceImage("placeholder.png")).getWidth());
		cache.saveBytesWithKey("empty.png", new byte[0]);
		// Zero bytes decode to null rather than throwing.
		assertNull(cache.resourceImage("empty.png"));
	}
}
