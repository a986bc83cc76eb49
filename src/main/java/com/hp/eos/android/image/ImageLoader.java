/*
 * Fetches a URL into a cache folder, under a file named by hashing the URL, and hands the result
 * to a callback as a Bitmap, a RealtimeDrawable or the File. A cached file is delivered at once on
 * the caller's thread. Otherwise the request joins a per-file list of waiting callbacks, and only
 * the first request for that file submits a download to a shared four-thread pool. When the
 * download ends, every waiting callback gets the result on the pool thread, null when the download
 * fails, and the list is dropped.
 */
package com.hp.eos.android.image;

import android.graphics.Bitmap;

import com.hp.eos.android.service.HttpService;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.RealtimeDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImageLoader<T> {
	private static final Executor executor = Executors.newFixedThreadPool(4);

	/**
	 * Keyed by hashed file name; an entry exists only while its download is pending, and all reads
	 * and writes happen under the map's own lock.
	 */
	private static final Map<String, List<BitmapCallBack>> bitmapTaskPool = new HashMap<String, List<BitmapCallBack>>(
			5);
	private static final Map<String, List<DrawableCallBack>> drawableTaskPool = new HashMap<String, List<DrawableCallBack>>(
			5);
	private static final Map<String, List<FileCallBack>> fileTaskPool = new HashMap<String, List<FileCallBack>>(
			5);

	public static void loadBitmap(final String url,
			final File cacheFolder, final BitmapCallBack callBack) {
		final String filename = OSUtils.getHash(url);
		final File file = new File(cacheFolder, filename);
		if (!cacheFolder.exists()) {
			cacheFolder.mkdirs();
		}
		// A hit decodes the cached file synchronously on the calling thread.
		if (file.exists()) {
			callBack.onLoaded(BitmapUtils.loadImage(file));
		} else {
			synchronized (bitmapTaskPool) {
				List<BitmapCallBack> list = bitmapTaskPool.get(filename);
				if (list != null) {
					list.add(callBack);
				} else {
					// First request for this file: create the waiting list and start the single
					// download for it.
					list = new ArrayList<BitmapCallBack>();
					bitmapTaskPool.put(filename, list);
					list.add(callBack);
					executor.execute(new Runnable() {
						@Override
						public void run() {
							Bitmap bitmap = null;
							// The download runs outside the lock, so new requests for the same
							// file can join the list meanwhile.
							boolean succed = HttpService.httpService.download(
									url, file, null);
							if (succed) {
								bitmap = BitmapUtils.loadImage(file);
							}
							synchronized (bitmapTaskPool) {
								List<BitmapCallBack> list = bitmapTaskPool
										.get(filename);
								if (list != null) {
									for (BitmapCallBack c : list) {
										c.onLoaded(bitmap);
									}
								}
								// Delivery and removal share one lock with the add path, so no
								// callback can join after delivery and be left uncalled; a later
								// request finds the file on disk or starts a new download.
								bitmapTaskPool.remove(filename);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Reports whether the cached copy exists; like the loaders, it creates the cache folder if it
	 * is missing.
	 */
	public static boolean isLoad(final String url,
			final File cacheFolder) {
		final String filename = OSUtils.getHash(url);
		final File file = new File(cacheFolder, filename);
		if (!cacheFolder.exists()) {
			cacheFolder.mkdirs();
		}
		return file.exists();
	}

	public static void loadDrawable(final String url,
			final File cacheFolder, final DrawableCallBack callBack) {
		final String filename = OSUtils.getHash(url);
		final File file = new File(cacheFolder, filename);
		if (!cacheFolder.exists()) {
			cacheFolder.mkdirs();
		}
		if (file.exists()) {
			RealtimeDrawable realtimeDrawable = new RealtimeDrawable(file);
			realtimeDrawable.setCurrentLoadPath(url);
			callBack.onLoaded(realtimeDrawable);
		} else {
			synchronized (drawableTaskPool) {
				List<DrawableCallBack> list = drawableTaskPool.get(filename);
				if (list != null) {
					list.add(callBack);
				} else {
					list = new ArrayList<DrawableCallBack>();
					drawableTaskPool.put(filename, list);
					list.add(callBack);
					executor.execute(new Runnable() {
						@Override
						public void run() {
							RealtimeDrawable drawable = null;
							boolean succed = HttpService.httpService.download(
									url, file, null);
							if (succed) {
								drawable = new RealtimeDrawable(file);
							}
							synchronized (drawableTaskPool) {
								List<DrawableCallBack> list = drawableTaskPool
										.get(filename);
								if (list != null) {
									// All waiters receive the same drawable instance.
									for (DrawableCallBack c : list) {
										if (drawable != null) {
											drawable.setCurrentLoadPath(url);
										}
										c.onLoaded(drawable);
									}
								}
								drawableTaskPool.remove(filename);
							}
						}
					});
				}
			}

		}
	}

	public static void loadFile(final String url,
			final File cacheFolder, final FileCallBack callBack) {
		final String filename = OSUtils.getHash(url);
		final File file = new File(cacheFolder, filename);
		if (!cacheFolder.exists()) {
			cacheFolder.mkdirs();
		}
		if (file.exists()) {
			callBack.onLoaded(file);
		} else {
			synchronized (fileTaskPool) {
				List<FileCallBack> list = fileTaskPool.get(filename);
				if (list != null) {
					list.add(callBack);
				} else {
					list = new ArrayList<FileCallBack>();
					fileTaskPool.put(filename, list);
					list.add(callBack);
					executor.execute(new Runnable() {
						@Override
						public void run() {
							File loadFile = null;
							boolean succed = HttpService.httpService.download(
									url, file, null);
							if (succed) {
								loadFile = file;
							}
							synchronized (fileTaskPool) {
								List<FileCallBack> list = fileTaskPool
										.get(filename);
								if (list != null) {
									for (FileCallBack c : list) {
										c.onLoaded(loadFile);
									}
								}
								fileTaskPool.remove(filename);
							}
						}
					});
				}
			}
		}
	}

	public interface DrawableCallBack {
		void onLoaded(RealtimeDrawable drawable);
	}

	public interface BitmapCallBack {
		void onLoaded(Bitmap bitmap);
	}

	public interface FileCallBack {
		void onLoaded(File file);
	}
}
