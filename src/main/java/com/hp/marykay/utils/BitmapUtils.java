/*
 * Loads image files into Bitmaps, optionally downsampling large ones, and keeps a path-keyed cache
 * of soft references that the garbage collector may clear when memory is short.
 * loadBitmapWithCache checks IMAGE_CACHE first. On a miss it calls loadBitmapWithScale, which
 * sizes the decode with computeSampleSize and computeInitialSampleSize. The release methods
 * recycle cached bitmaps and remove their entries, so callers must stop drawing a bitmap before
 * they release its path. Load failures are printed and come back as null.
 */
package com.hp.marykay.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class BitmapUtils {

	private static final String TAG = BitmapUtils.class.getSimpleName();

	/**
	 * Pixel budget for a scaled decode. Images over 2000 pixels on either side get a quarter of
	 * it, 60000.
	 */
	private static final int MAX_NUM_PIXELS_THUMBNAIL = 240000;
	
    /**
     * Static map keyed by file path, with no synchronization. An entry stays until it is released,
     * even after its bitmap has been collected.
     */
    public static HashMap<String, SoftReference<Bitmap>> IMAGE_CACHE = new HashMap<String, SoftReference<Bitmap>>();

	public static Bitmap loadImage(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of 4, which halves memory use but drops the alpha
		// channel.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			is = new FileInputStream(new File(path));
			bitmap = BitmapFactory.decodeStream(is, null, options);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	public static BitmapDrawable loadBitmapDrawableWithCache(String path,
			Context context, boolean isResize) {
		return new BitmapDrawable(loadBitmapWithCache(path, context, isResize));
	}

	public static Bitmap loadBitmapWithCache(String path, Context context,
			boolean isResize) {
		Bitmap bm = null;
		InputStream is = null;
		try {
			if (IMAGE_CACHE.containsKey(path)) {
				SoftReference<Bitmap> reBm = IMAGE_CACHE.get(path);
				// When the soft reference has been cleared, the code falls through to reload the
				// file and replaces the stale entry.
				if ((bm = reBm.get()) != null) {
					return bm;
				}
			} 
			if (isResize) {
				bm = loadBitmapWithScale(path, context);
			} else {
				is = new FileInputStream(new File(path));
				bm = BitmapFactory.decodeStream(is);
			}
			// An entry is stored even when decoding returned null, so the next call for this path
			// tries the load again.
			IMAGE_CACHE.put(path, new SoftReference<Bitmap>(bm));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bm;
	}

	public static Bitmap loadBitmapWithScale(String path, Context context) {
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// With inJustDecodeBounds set, only the size is read and no pixel memory is
				// allocated.
				BitmapFactory.decodeFile(path, options);
				// An outWidth or outHeight of -1 means the file could not be decoded.
				if (options.mCancel || options.outWidth == -1
						|| options.outHeight == -1) {
					Log.d("OOM alert!!!", options.mCancel + " " + options.outWidth + options.outHeight);
					return null;
				}
				if (options.outWidth > 2000 || options.outHeight > 2000) {
					// Example: 3000x2000 is 6000000 pixels. Against 60000 that gives
					// ceil(sqrt(100)) = 10, which is rounded up to 16 for about 188x125.
					options.inSampleSize = computeSampleSize(options, -1, MAX_NUM_PIXELS_THUMBNAIL / 4);
				} else {
				// Example: 1600x1200 is 1920000 pixels. Against 240000 that gives ceil(sqrt(8)) =
				// 3, which is rounded to 4 and decodes 400x300.
				options.inSampleSize = computeSampleSize(options, -1, MAX_NUM_PIXELS_THUMBNAIL);
				}
				Log.d(TAG, "inSampleSize: " + options.inSampleSize);
				options.inJustDecodeBounds = false;
				options.inDither = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bitmap = BitmapFactory.decodeFile(path, options);
			} catch (OutOfMemoryError e) {
				Log.d(TAG, "loadBitmapWithScale OOM!!!");
				System.gc();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	public static void releaseImageCache(String key) {
		SoftReference<Bitmap> bitmap = null;
		if (IMAGE_CACHE.containsKey(key)) {
			bitmap = IMAGE_CACHE.get(key);
			// Recycling frees the pixel memory at once, and any view still drawing this bitmap
			// will fail.
			Bitmap b = bitmap.get();
			if (b != null) {
				Log.d(TAG, "recyling " + key);
				b.recycle();
			}
			IMAGE_CACHE.remove(key);
		}
	}

	public static void releaseAllImageCache() {
		Iterator<Map.Entry<String, SoftReference<Bitmap>>> iter = IMAGE_CACHE
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, SoftReference<Bitmap>> entry = iter.next();
			SoftReference<Bitmap> bitmap = entry.getValue();
			if (bitmap.get() != null)
				bitmap.get().recycle();
		}
		IMAGE_CACHE.clear();
	}

	public static int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);

		int roundedSize;
		// Up to 8 the size is rounded up to a power of two, so 3 becomes 4. Above 8 it is rounded
		// up to a multiple of 8, so 10 becomes 16.
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	public static int computeInitialSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		// lowerBound is the smallest factor that keeps w*h divided by its square within
		// maxNumOfPixels.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
				.sqrt(w * h / maxNumOfPixels));

		int upperBound = (maxNumOfPixels == -1) ? 128 : (int) Math.min(Math
				.floor(w / minSideLength), Math.floor(h / minSideLength));

		// When minSideLength is -1 and a pixel limit is given, upperBound is the negative of the
		// larger side. That is below lowerBound, so the calls from loadBitmapWithScale return
		// here.
		if (upperBound < lowerBound) {
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}
	
	public static Bitmap takeScreenShot(View v) {
		// The result is the view's own drawing cache, not a copy, and the cache is left enabled
		// afterwards.
		Bitmap b = null;
		v.setDrawingCacheEnabled(true);
		v.buildDrawingCache();
		b = v.getDrawingCache();
		return b;
	}
}
