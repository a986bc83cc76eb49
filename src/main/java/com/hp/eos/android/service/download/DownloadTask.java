package com.hp.eos.android.service.download;

import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.service.DownloadManagementService.DownloadStatus;
import com.hp.eos.android.service.HttpService;
import com.hp.eos.android.view.ProgressMonitor;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaFunctionWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import org.apache.commons.io.FileUtils;

/**
 * One download of DownloadServiceImpl. The data goes to a ".part" file beside the target (see
 * HttpServiceImpl), so a paused or failed download resumes where it stopped. Status watchers are
 * called with (task, status) on every change, progress watchers with (task, progress 0..1) at
 * most once per thousandth, both on the UI thread, so that a script that adds them just after
 * starting the download sees even a transfer that ends at once.
 */
public class DownloadTask extends AbstractLuaTableCompatible {

	private static final String TAG = DownloadTask.class.getSimpleName();

	private final String url;

	private final File file;

	private final Executor executor;

	private volatile DownloadStatus status = DownloadStatus.DownloadStatusUnknown;

	private volatile long totalSize;

	private volatile long currentSize;

	private int notifiedProgress = -1;

	/**
	 * The transfer in progress, null when none runs.
	 */
	private Run run;

	private final List<LuaFunction> progressWatchers = new ArrayList<LuaFunction>();

	private final List<LuaFunction> statusWatchers = new ArrayList<LuaFunction>();

	DownloadTask(String url, File file, Executor executor) {
		this.url = url;
		this.file = file;
		this.executor = executor;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Absolute path of the downloaded file.
	 */
	public String getPath() {
		return file.getAbsolutePath();
	}

	public int _LUA_getStatus() {
		return status.ordinal();
	}

	/**
	 * Bytes received so far, out of getTotalSize (-1 while the server gives no length).
	 */
	public long getCurrentSize() {
		return currentSize;
	}

	public long getTotalSize() {
		return totalSize;
	}

	/**
	 * From 0 to 1; 1 once complete.
	 */
	public float getProgress() {
		if (status == DownloadStatus.DownloadStatusComplete) {
			return 1;
		}
		long total = totalSize;
		return total > 0 ? Math.min(1f, (float) currentSize / total) : 0;
	}

	/**
	 * Starts or continues the download. A file already at the path counts as downloaded. Does
	 * nothing while running or once complete.
	 */
	public void resume() {
		boolean complete = false;
		synchronized (this) {
			if (status == DownloadStatus.DownloadStatusRunning || status == DownloadStatus.DownloadStatusComplete) {
				return;
			}
			if (file.exists()) {
				totalSize = currentSize = file.length();
				status = DownloadStatus.DownloadStatusComplete;
				complete = true;
			} else {
				status = DownloadStatus.DownloadStatusRunning;
				run = new Run();
				executor.execute(run);
			}
		}
		if (complete) {
			notifyProgress();
		}
		notifyStatus();
	}

	/**
	 * Stops the transfer and keeps what was received, for resume.
	 */
	public void pause() {
		synchronized (this) {
			if (status != DownloadStatus.DownloadStatusRunning) {
				return;
			}
			run.cancelled = true;
			status = DownloadStatus.DownloadStatusPause;
		}
		notifyStatus();
	}

	/**
	 * Stops the transfer and drops what was received; a later resume starts again from the
	 * beginning. Does nothing once complete.
	 */
	public void stop() {
		synchronized (this) {
			if (status == DownloadStatus.DownloadStatusComplete || status == DownloadStatus.DownloadStatusStop) {
				return;
			}
			if (run != null) {
				run.cancelled = true;
			}
			status = DownloadStatus.DownloadStatusStop;
			FileUtils.deleteQuietly(partFile());
			currentSize = 0;
		}
		notifyStatus();
	}

	public LuaFunctionWatcher addProgressWatcher(LuaFunction func) {
		synchronized (progressWatchers) {
			progressWatchers.add(func);
		}
		return new LuaFunctionWatcher(func);
	}

	public LuaFunctionWatcher addStatusWatcher(LuaFunction func) {
		synchronized (statusWatchers) {
			statusWatchers.add(func);
		}
		return new LuaFunctionWatcher(func);
	}

	private File partFile() {
		return new File(file.getAbsolutePath() + ".part");
	}

	/**
	 * Called by a transfer when it ends. A transfer that failed on its own leaves the task paused,
	 * so it can be resumed.
	 */
	private void finished(Run finished, boolean success) {
		boolean complete = false;
		synchronized (this) {
			if (run != finished) {
				return;
			}
			run = null;
			if (finished.cancelled) {
				if (status == DownloadStatus.DownloadStatusStop) {
					// the transfer may have written after stop() removed the part file
					FileUtils.deleteQuietly(partFile());
				}
				return;
			}
			if (success) {
				totalSize = currentSize = file.length();
				status = DownloadStatus.DownloadStatusComplete;
				complete = true;
			} else {
				status = DownloadStatus.DownloadStatusPause;
			}
		}
		if (complete) {
			notifyProgress();
		}
		notifyStatus();
	}

	private void notifyStatus() {
		call(statusWatchers, status.ordinal());
	}

	private void notifyProgress() {
		float progress = getProgress();
		int thousandths = (int) (progress * 1000);
		synchronized (progressWatchers) {
			if (thousandths == notifiedProgress) {
				return;
			}
			notifiedProgress = thousandths;
		}
		call(progressWatchers, progress);
	}

	/**
	 * Calls the watchers on the UI thread outside any lock, dropping those whose function was
	 * released.
	 */
	private void call(final List<LuaFunction> watchers, final Object value) {
		RuntimeContext.runOnUiThread(new Runnable() {
			public void run() {
				List<LuaFunction> functions;
				synchronized (watchers) {
					Iterator<LuaFunction> iterator = watchers.iterator();
					while (iterator.hasNext()) {
						if (!iterator.next().isValid()) {
							iterator.remove();
						}
					}
					functions = new ArrayList<LuaFunction>(watchers);
				}
				for (LuaFunction function : functions) {
					function.executeWithoutReturnValue(DownloadTask.this, value);
				}
			}
		});
	}

	/**
	 * One transfer. Pause and stop mark it cancelled; it then ends at the next block it reads.
	 */
	private class Run implements Runnable, ProgressMonitor {

		volatile boolean cancelled;

		@Override
		public void run() {
			boolean success = false;
			try {
				success = HttpService.httpService.download(url, file, this);
			} catch (Exception e) {
				Log.w(TAG, "Unable to download " + url, e);
			}
			finished(this, success);
		}

		@Override
		public void init(long max) {
			init(max, 0);
		}

		@Override
		public void init(long max, long initValue) {
			if (cancelled) {
				throw new CancellationException();
			}
			totalSize = max;
			currentSize = initValue;
			notifyProgress();
		}

		@Override
		public long perform(long step) {
			if (cancelled) {
				throw new CancellationException();
			}
			currentSize += step;
			notifyProgress();
			return currentSize;
		}

		@Override
		public void done() {
		}

		@Override
		public void cancel() {
		}
	}
}
