/*
 * Tracks one download, keyed by infoId and saved to path, and mirrors its status and progress into
 * the download table, notifying Lua watchers and an optional native Handler on each change. resume
 * either treats an existing file as finished or starts a Run on a shared pool, which drives
 * GenericDownloader and turns its progress callbacks into updateProgress and updateStatus calls.
 * stop and pause record the new status before aborting the request. Progress is counted in
 * thousandths, with 1000 meaning finished.
 */
package com.hp.marykay.mycustomer.service;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.view.ProgressMonitor;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaFunctionWatcher;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

public class GenericDownloadInfo extends AbstractLuaTableCompatible implements IGenericDownloadInfo {

	/**
	 * One pool of ten threads is shared by every instance, so at most ten downloads run at once
	 * and the rest queue.
	 */
	private static final Executor EXECUTORS = Executors.newFixedThreadPool(10);

	private String infoId;

	private String path;

	private String url;

	private int progress;

	private GenericDownloadServiceImpl.DownloadStatus status;

	private Run run;

	private GenericDownloader.UUURL uuurl;

	private GenericRedirectListener redirectListener;

	private long totalSize;
	private long currentSize;

	public WeakReference<Handler> nativeProgressHandler;

	private List<LuaFunction> progressWatchers = new ArrayList<LuaFunction>();
	private List<LuaFunction> statusWatchers = new ArrayList<LuaFunction>();

	public void stop() {
		updateStatus(GenericDownloadServiceImpl.DownloadStatus.DownloadStatusStop);
		GenericDownloader.getInstance().abortRequest(uuurl);
	}

	public void pause() {
		updateStatus(GenericDownloadServiceImpl.DownloadStatus.DownloadStatusPause);
		GenericDownloader.getInstance().abortRequest(uuurl);
	}

	/**
	 * An existing file at path counts as complete: both sizes take its length, progress goes to
	 * 1000 and no request is made; otherwise the request is prepared before the new Run is queued.
	 */
	public void resume() {
		File file = new File(path);
		if(file.exists()) {
			totalSize  = currentSize = file.length();
			updateProgress(1000);
			updateStatus(GenericDownloadServiceImpl.DownloadStatus.DownloadStatusComplete);
		} else {
			updateStatus(GenericDownloadServiceImpl.DownloadStatus.DownloadStatusRunning);
			run = new Run();
			GenericDownloader.getInstance().prepareRequest(uuurl);
			EXECUTORS.execute(run);
		}
	}

	/**
	 * The row is updated before watchers run, and the watcher list is copied under its lock and
	 * called outside it, so a watcher may add watchers without a concurrent-modification error.
	 */
	public void updateStatus(GenericDownloadServiceImpl.DownloadStatus status) {
		this.status = status;
		SQLiteDatabase db = GenericDownloadServiceImpl.openDatabase();
		db.execSQL("update download set status=? where infoId=?", new Object[]{status.ordinal(), infoId});
		GenericDownloadServiceImpl.closeDatabase(db);
		List<LuaFunction> functions;
		synchronized (statusWatchers) {
			functions = new ArrayList<LuaFunction>(statusWatchers);
		}
		Iterator<LuaFunction> iterator = functions.iterator();
		while (iterator.hasNext()) {
			LuaFunction luaFunction = iterator.next();
			luaFunction.executeWithoutReturnValue(this, status.ordinal());
		}
	}

	/**
	 * Reaching 1000 also writes the complete status to the row in the same statement, but only
	 * progress watchers and the Handler are called here; the Handler gets the progress in arg1.
	 */
	public void updateProgress(int progress) {
		this.progress = progress;
		SQLiteDatabase db = GenericDownloadServiceImpl.openDatabase();
		// 1000 means the download is finished
		if(this.progress == 1000) {
			status = GenericDownloadServiceImpl.DownloadStatus.DownloadStatusComplete;
			db.execSQL("update download set progress=?,status=? where infoId=?", new Object[]{this.progress, status.ordinal(), infoId});
		} else {
			db.execSQL("update download set progress=? where infoId=?", new Object[]{this.progress, infoId});
		}
		GenericDownloadServiceImpl.closeDatabase(db);
		List<LuaFunction> functions;
		synchronized (progressWatchers) {
			functions = new ArrayList<LuaFunction>(progressWatchers);
		}
		Iterator<LuaFunction> iterator = functions.iterator();
		while (iterator.hasNext()) {
			LuaFunction luaFunction = iterator.next();
			luaFunction.executeWithoutReturnValue(this, this.progress);
		}
		if (nativeProgressHandler != null) {
			Handler handler = nativeProgressHandler.get();
			if (handler != null) {
				Message msg = new Message();
				msg.arg1 = this.progress;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * The returned LuaFunctionWatcher wraps the same function that was added.
	 */
	@Override
	public LuaFunctionWatcher addProgressWatcher(LuaFunction func) {
		synchronized (progressWatchers) {
			progressWatchers.add(func);
		}
		return new LuaFunctionWatcher(func);
	}

	@Override
	public LuaFunctionWatcher addStatusWatcher(LuaFunction func) {
		synchronized (statusWatchers) {
			statusWatchers.add(func);
		}
		return new LuaFunctionWatcher(func);
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getInfoId() {
		return infoId;
	}

	public void setInfoId(String infoId) {
		this.infoId = infoId;
	}

	/**
	 * The request key is built from the url and the current infoId, so setInfoId must be called
	 * first or the key gets the old id.
	 */
	public void setUrl(String url) {
		this.url = url;
		this.uuurl = new GenericDownloader.UUURL(this.url, infoId);
	}

	public void setPath(String path) {
		this.path = path;
		this.totalSize = 0L;
	}

	public String getUrl() {
		return url;
	}

	public String getPath() {
		return path;
	}

	public GenericDownloadServiceImpl.DownloadStatus getStatus() {
		return status;
	}

	/**
	 * Lua receives the status as its ordinal, the same number stored in the table.
	 */
	public int _LUA_getStatus() {
		return status.ordinal();
	}

	public void setStatus(GenericDownloadServiceImpl.DownloadStatus status) {
		this.status = status;
	}

	public void addRedirectListener(GenericRedirectListener redirectListener) {
		this.redirectListener = redirectListener;
	}

	/**
	 * Runs the blocking download on a pool thread, feeding sizes into the shared totalSize and
	 * currentSize fields.
	 */
	private class Run implements Runnable {
		public void run() {
			GenericDownloader.getInstance().download(uuurl, path, new ProgressMonitor() {

				public void init(long total) {
				}

				// A resumed transfer reports bytes already on disk as current, so progress
				// continues from there instead of zero.
				public void init(long total, long current) {
					totalSize = total;
					currentSize = current;
				}

				// currentSize is capped at totalSize; with total 2000 and current 500, progress is
				// 500*1000/2000 = 250. Equal sizes skip the update, leaving 1000 to done(), and
				// when the total is 0 the cap keeps current at 0, so the division never runs.
				// Errors are printed so the download keeps going.
				public long perform(long increment) {
					currentSize = Math.min(currentSize + increment, totalSize);
					synchronized (run) {
						try {
							if(currentSize != totalSize) updateProgress((int) (currentSize * 1000L / totalSize));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return currentSize;
				}

				public void done() {
					currentSize = totalSize;
					updateProgress(1000);
					updateStatus(GenericDownloadServiceImpl.DownloadStatus.DownloadStatusComplete);
				}

				public void cancel() {
					updateStatus(GenericDownloadServiceImpl.DownloadStatus.DownloadStatusPause);
				}
			}, new GenericRedirectListener() {
				// A null info falls back to this download; the url and the forwarded call change
				// only when the location differs from the current url.
				public void redirect(GenericDownloadInfo info, String location) {
					if(info == null) info = GenericDownloadInfo.this;
					if(!StringUtils.equals(info.url, location)) {
						info.url = location;
						if(info.redirectListener != null) info.redirectListener.redirect(info, location);
					}
				}
			});
		}
	}
}
