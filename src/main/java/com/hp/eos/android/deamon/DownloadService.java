/*
 * Downloads an APK from the intent's url extra to the file path in its storage extra, showing
 * percentage progress in a download notification and an install notification when it finishes. If
 * the file already exists, the install notification is shown without downloading. The running flag
 * makes a start that arrives during a download show a loading toast instead of starting another.
 * The download runs on a single-thread executor.
 */
package com.hp.eos.android.deamon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.service.HttpServiceImpl;
import com.hp.eos.android.view.DownloadNotification;
import com.hp.eos.android.view.InstallApkNotification;
import com.hp.eos.android.view.ProgressMonitor;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * @FileName com.hp.eos.android.deamon.DownloadService.java <br>
 * @description: apk升级时候的下载服务<br>
 */

public class DownloadService extends Service {

	/**
	 * One worker thread, so downloads never run in parallel.
	 */
	private ExecutorService executorService = Executors.newSingleThreadExecutor();

	private String url;

	/**
	 * Set when a download is queued and cleared by the monitor's done or cancel.
	 */
	private boolean running;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final DownloadNotification notification = new DownloadNotification(getApplicationContext(), PageContainerActivity.class);
			final InstallApkNotification installApkNotification = new InstallApkNotification(getApplicationContext());

			// Both extras are required; without either one, only a warning is logged.
			if (null != intent.getStringExtra("url") && null != intent.getStringExtra("storage")) {
				File apk = new File(intent.getStringExtra("storage"));
				if (apk.exists()) {
					installApkNotification.notifyInstall(intent.getStringExtra("storage"));
					Log.i(this.getClass().getName(), "apk exist......................");
				} else if (running) {
					String tips = RuntimeContext.getString("ds_lable_loading");
					Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
				} else {
					running = true;
					url = intent.getStringExtra("url");
					// One-element arrays let the anonymous monitor update totals that are captured
					// as final.
					final long[] max = new long[] { 0 };
					final long[] current = new long[] { 0 };
					executorService.execute(new Runnable() {

						@Override
						public void run() {

							notification.notifyDownload(0);

							new HttpServiceImpl() {
								@Override
								protected File getTempFile(String url, boolean hashPath) {
									if (!hashPath && url.contains("?")) {
										url = url.substring(0, url.indexOf("?"));
									}
									return new File(intent.getStringExtra("storage"));
								}
							}.download(url, new ProgressMonitor() {

								@Override
								public long perform(long reads) {
									current[0] += reads;
									// Percent is current over max times 100; with max 2000 and 500
									// bytes read, it shows 25.
									notification.notifyDownload((int) (current[0] * 100.0f / max[0]));
									return 0;
								}

								@Override
								public void init(long max) {
									init(max, 0);
								}

								@Override
								public void init(long maxValue, long initValue) {
									max[0] = maxValue;
									current[0] = initValue;
								}

								// Clears the running flag and counters so a later start can
								// download again, then replaces the progress notification with the
								// install prompt.
								@Override
								public void done() {
									running = false;
									notification.cancal();
									installApkNotification.notifyInstall(intent.getStringExtra("storage"));
									current[0] = 0;
									max[0] = 0;
								}

								@Override
								public void cancel() {
									running = false;
									notification.cancal();
									current[0] = 0;
									max[0] = 0;
								}
							});
						}
					});
				}
			} else {
				Log.w(this.getClass().getName(), "url invalidate or storage invalidate");
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
