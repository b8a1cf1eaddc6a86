/*
 * Caches bitmaps by URL string through soft references, so memory pressure can reclaim them. get
 * drops any entry whose bitmap is gone or recycled, and size calls refresh before counting.
 */
package com.jalvedex.game.utils;

import android.graphics.Bitmap;

import com.jalvedex.utils.LangUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BitmapCache {

	private HashMap<String, SoftReference<Bitmap>> cache;
	public BitmapCache() {
		this(10);
	}
	public BitmapCache(int initCapacity) {
		cache = new HashMap<String, SoftReference<Bitmap>>(initCapacity);
	}
	
	@CheckForNull
	public Bitmap get(String url) {
		Bitmap ret = null;
		SoftReference<Bitmap> ref = cache.get(url);
		if(ref != null) {
			ret = ref.get();
			// A reclaimed or recycled bitmap counts as a miss, and its entry is removed so the
			// caller can decode it again and put it back.
			if(ret == null || ret.isRecycled()) {
				cache.remove(url);
				ret = null;
			}
		}
		return ret;
	}
	public void put(@CheckForNull String url, @CheckForNull Bitmap bm) {
		if(url != null && bm != null)
			cache.put(url, new SoftReference<Bitmap>(bm));
	}
	public void refresh() {
		LangUtils.clearReferences(cache);
	}
	public int size() {
		refresh();
		return cache.size();
	}

}
