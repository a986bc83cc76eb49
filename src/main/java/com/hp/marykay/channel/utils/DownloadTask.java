/*
 * Runs one resumable download of a url into a local path on a shared pool of 100 threads, tracking
 * bytes done, total size and a 0–100 progress value. The constructor resumes from the length of an
 * existing dest + ".part" file. start() moves STOP to RUNNING, asks the download service to
 * prepare the request and hands a new runner to the pool. The runner's progress monitor updates
 * the sizes and notifies the listener while running. At the end the runner sets FINISHED or STOP
 * from the service's result, and stop() reverses start() by clearing the runner's flag and
 * aborting the request.
 */
package com.hp.marykay.channel.utils;

import android.view.View;

import com.hp.eos.android.view.ProgressMonitor;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 下载任务
 * 
 */
public class DownloadTask {
	private static final Executor EXECUTORS = Executors
			.newFixedThreadPool(100);
	/**
	 * 下载任务的状态，RUNNING:下载中；STOP:下载暂停；FINISHED:下载完成
	 */
	public enum State {
		RUNNING, 
		STOP, 
		FINISHED
	}

	/**
	 * 当前任务的原生View
	 */
	private View view;

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}
	
	// listener
	private DownloadTaskListener listener;

	// request
	private DownloadService.UUURL request;

	// dest
	private String dest;

	// size
	private long currentSize;
	private long totalSize;

	// thread
	private DownAsyncTask asyncTask;

	// state
	private State state;

	// 上次的进度
	private int lastProgress;

	/**
	 * 空任务
	 */
	public DownloadTask() {
		// A task built this way is already FINISHED, so start() and stop() both do nothing on it.
		state = State.FINISHED;
	}

	/**
	 * 构造函数
	 * 
	 * @param url 任务url
	 * @param dest 任务在本地的路径名字
	 * @param listener 任务监听器
	 */
	public DownloadTask(String url, String dest, DownloadTaskListener listener) {
		this.request = new DownloadService.UUURL(url);
		this.dest = dest;
		// The size of a partial file counts as bytes already downloaded.
		this.currentSize = new File(dest + ".part").exists() ? new File(dest
				+ ".part").length() : 0;
		// The real total arrives only through the monitor's init(max, initial). Until then
		// progress divides by this large negative number, so a 500-byte part gives 50000 /
		// Long.MIN_VALUE = 0.
		this.totalSize = Long.MIN_VALUE;
		this.state = State.STOP;
		this.listener = listener;
		this.lastProgress = (int) (this.getTotalSize() != 0 ? this
				.getCurrentSize() * 100 / this.getTotalSize() : 0);
	}

	/**
	 * 开启下载任务
	 */
	public synchronized void start() {
		// Only a stopped task starts. A finished one stays finished.
		if (state == State.STOP) {
			state = State.RUNNING;
			DownloadService.downloadService.prepare(request);
			asyncTask = new DownAsyncTask();
			// The flag is set before the runner is queued so its first progress calls already
			// reach the listener.
			asyncTask.running = true;
			EXECUTORS.execute(asyncTask);
		}
	}

	/**
	 * 停止下载任务
	 */
	public synchronized void stop() {
		if (state == State.RUNNING) {
			state = State.STOP;
			// asyncTask is set whenever the state is RUNNING, because only start() enters that
			// state.
			asyncTask.running = false;
			DownloadService.downloadService.abort(request);
		}
	}

	public long getCurrentSize() {
		return currentSize;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public String getDest() {
		return dest;
	}

	public State getState() {
		return state;
	}

	public DownloadService.UUURL getUuurl() {
		return request;
	}

	public int getLastProgress() {
		return lastProgress;
	}

	public void setLastProgress(int lastProgress) {
		this.lastProgress = lastProgress;
	}

	class DownAsyncTask implements Runnable{

		private boolean running;

		@Override
		public void run() {
			boolean ret = DownloadService.downloadService.download(request, dest,
					new ProgressMonitor() {
						@Override
						public void init(long maxValue) {
						}

						@Override
						public void done() {
							// Completion snaps the count to the total, so progress ends at 100.
							currentSize = totalSize;
						}

						@Override
						public void cancel() {

						}

						@Override
						public void init(long maxValue, long initValue) {
							totalSize = maxValue;
							currentSize = initValue;
						}

						@Override
						public long perform(long step) {
							currentSize += step;
							// Clamping keeps progress from passing 100 if steps overshoot the
							// total.
							currentSize = Math.min(currentSize, totalSize);
							// Checking the flag under the task's lock means no update reaches the
							// listener once stop() has returned.
							synchronized (DownloadTask.this) {
								if (running) {
									listener.onUpdate(DownloadTask.this);
								}
							}
							// For example, 300 of 1200 bytes gives 30000 / 1200 = 25.
							lastProgress = (int) (getTotalSize() != 0 ? getCurrentSize()
									* 100 / getTotalSize()
									: 0);
							return currentSize;
						}
					});
			// finished
			synchronized (DownloadTask.this) {
				// A runner replaced by a later start() leaves the state to the new one.
				if (asyncTask != this) {
					return;
				}
				// A failed or aborted download returns to STOP, so it can be started again and
				// resume.
				if (ret) {
					state = State.FINISHED;
				} else {
					state = State.STOP;
				}
				// A stopped task gets no final update.
				if (running) {
					listener.onUpdate(DownloadTask.this);
				}
			}
		}

	}
	
}
