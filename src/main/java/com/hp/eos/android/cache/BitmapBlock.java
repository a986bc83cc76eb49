package com.hp.eos.android.cache;

import android.graphics.Bitmap;

/**
 * One entry of BitmapLruCache: the bitmap, its size in bytes as counted by the cache, and the
 * modification stamp of the file it was decoded from.
 */
class BitmapBlock {

	/**
	 * Bytes held by the bitmap's pixels, the unit of the cache size.
	 */
	int size;
	private Bitmap bitmap;
	private long timestamp;

	public BitmapBlock(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.size = bitmap.getRowBytes() * bitmap.getHeight();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
