/*
 * Caches byte arrays under string keys in an LruCache of CMemoryBlock objects, each tagged with a
 * timestamp that a reader must match to get the data back. Each entry is sized by its block's byte
 * count, so cacheSize is a byte budget, and a block is released whenever its entry leaves the
 * cache, whether it is evicted, replaced by put or removed on a timestamp mismatch.
 */
package com.hp.eos.android.jni;

import android.support.v4.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class CMemoryBlockLruCache {
	private final LruCache<String, CMemoryBlock> cache;

	public CMemoryBlockLruCache(int cacheSize) {
		cache = new LruCache<String, CMemoryBlock>(cacheSize) {
			@Override
			protected int sizeOf(String key, CMemoryBlock value) {
				return value.size;
			}

			@Override
			protected void entryRemoved(boolean evicted, String key,
					CMemoryBlock oldValue, CMemoryBlock newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
				// After this, a stream already handed out by getStream throws IOException on its
				// next read, since the block is no longer available.
				oldValue.release();
			}
		};
	}

	public byte[] get(String key, long timestamp) {
		CMemoryBlock block = cache.get(key);
		if (block != null) {
		    // A different timestamp counts as a miss and drops the stale entry, so the caller gets
		    // null and should put fresh data.
		    if (block.getTimestamp() == timestamp) {
		        InputStream input = block.getInputStream();
                if (input != null) {
                    try {
                        // If reading fails, control falls through and the method returns null as
                        // for a miss.
                        return IOUtils.toByteArray(input);
                    } catch (IOException e) {
                    }
                }
		    }
		    else {
		        cache.remove(key);
		    }
		}
		return null;
	}
	
	public InputStream getStream(String key, long timestamp) {
	    CMemoryBlock block = cache.get(key);
	    if (block != null) {
            if (block.getTimestamp() == timestamp) {
                return block.getInputStream();
            }
            else {
                cache.remove(key);
            }
        }
	    return null;
	}
	
	public void put(String key, byte[] bytes, long timestamp) {
		CMemoryBlock block = new CMemoryBlock(bytes);
		block.setTimestamp(timestamp);
		cache.put(key, block);
	}
}
