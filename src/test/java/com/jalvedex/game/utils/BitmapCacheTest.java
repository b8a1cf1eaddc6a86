/*
 * Tests that BitmapCache, which holds bitmaps through soft references, drops entries whose bitmap
 * was collected or recycled. One reference is cleared by reflection and one bitmap is recycled,
 * then size and get are checked to see when each stale entry leaves the cache.
 */
package com.jalvedex.game.utils;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {
	@Test
	@SuppressWarnings("unchecked")
	public void forgetsCollectedAndRecycledBitmaps() throws Exception {
		BitmapCache cache = new BitmapCache();
		Bitmap kept = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Bitmap recycled = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		cache.put("kept", kept);
		cache.put("recycled", recycled);
		cache.put("collected", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		// The private cache field is read by reflection, and the test relies on it being a Map
		// from String to SoftReference<Bitmap>.
		Field f = BitmapCache.class.getDeclaredField("cache");
		f.setAccessible(true);
		// what the collector does to a softly held bitmap under memory pressure
		((Map<String, SoftReference<Bitmap>>) f.get(cache)).get("collected").clear();
		recycled.recycle();
		// Three entries were put, yet size answers 2, so size already leaves out the cleared
		// reference but still counts the recycled bitmap. Only the get of "recycled" removes that
		// entry, which leaves 1.
		assertEquals(2, cache.size());
		assertNull(cache.get("collected"));
		assertNull(cache.get("recycled"));
		assertEquals(1, cache.size());
		assertSame(kept, cache.get("kept"));
	}
}
