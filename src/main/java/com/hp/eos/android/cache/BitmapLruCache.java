/*
 * LRU cache of bitmaps keyed by string, each stored in a BitmapBlock together with a
 * caller-supplied timestamp. get returns a bitmap only when the timestamp matches the stored one.
 * sizeOf reports each block's size field, so cacheSize is counted in those same units.
 */
package com.hp.eos.android.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapLruCache {
	private final LruCache<String, BitmapBlock> cache;
	
	public BitmapLruCache(int cacheSize){
		cache = new LruCache<String, BitmapBlock>(cacheSize){
			@Override
			protected int sizeOf(String key, BitmapBlock value) {
				return value.size;
			}
			@Override
			protected void entryRemoved(boolean evicted, String key,
					BitmapBlock oldValue, BitmapBlock newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
			}
		};
	}
	
	public void evictAll(){
		cache.evictAll();
	}
	
	public Bitmap get(String key, long timestamp){
		BitmapBlock blk = cache.get(key);
		if(blk!=null){
			// A differing timestamp marks the entry stale, so it is removed at once and null is
			// returned, freeing its space before the caller puts a fresh one.
			if(blk.getTimestamp()==timestamp){
				return blk.getBitmap();
			}
			else{
				cache.remove(key);
			}
		}
		return null;
	}
	
	
	public void put(String key, Bitmap bitmap, long timestamp){
		// A null bitmap is ignored, so any older entry under the key stays in place.
		if(bitmap!=null){
			BitmapBlock blk = new BitmapBlock(bitmap);
			blk.setTimestamp(timestamp);
			cache.put(key, blk);
		}
	}
}
