/*
 * Runs as an unbound service with a background thread that checks once a second whether this app's
 * process is in the foreground. While it is not, the thread shows a status-bar notification with
 * the app icon that the user cannot clear, and while it is, the thread cancels that notification.
 * onStartCommand caches the ActivityManager and package name the check needs, then starts the
 * thread if none is alive. isStop, set by stopNotification or onDestroy, ends the loop.
 */
package com.hp.eos.android.deamon;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Iterator;
import java.util.List;

/**
 * 
 * @FileName com.hp.eos.android.deamon.BackgroundIconService.java <br>
 * @description: 用于朝后台的时候显示iocn<br>
 */
public class BackgroundIconService extends Service {
	private String packageName;
	private ActivityManager activityManager;
	/**
	 * volatile so the polling thread sees a stop requested from another thread.
	 */
	private volatile boolean isStop;
	private Thread pollThread;

	/**
	 * Matches the process whose name equals the package name; a null process list counts as not in
	 * the foreground.
	 */
	public boolean isAppOnForeground() {
		List<ActivityManager.RunningAppProcessInfo> tasks = activityManager.getRunningAppProcesses();

		if (tasks != null) {
			Iterator<ActivityManager.RunningAppProcessInfo> iterator = tasks.iterator();
			while (iterator.hasNext()) {
				ActivityManager.RunningAppProcessInfo lowerTask = iterator.next();
				if (lowerTask.processName.equals(packageName) && lowerTask.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The resource id of the app_name string serves as the notification id, so repeated calls
	 * replace one notification and cancelNotification removes that same one.
	 */
	public void showNotification() {
		Notification notification = new Notification(
				getResources().getIdentifier("icon", "drawable", this.getPackageName()),
				"",
				System.currentTimeMillis());
		
		notification.flags |= Notification.FLAG_NO_CLEAR;
		NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		manager.notify(getResources().getIdentifier("app_name", "string", this.getPackageName()), notification);
	}

	public void cancelNotification() {
		NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		manager.cancel(getResources().getIdentifier("app_name", "string", this.getPackageName()));
	}

	public void stopNotification() {
		this.isStop = true;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		packageName = this.getPackageName();

		// Repeated start commands reuse a live thread instead of starting a second poller.
		if (pollThread == null || !pollThread.isAlive()) {
		pollThread = new Thread() {
			@Override
			public void run() {
				try {
					while (!isStop) {
						Thread.sleep(1 * 1000);
						if (isAppOnForeground()) {
							cancelNotification();
						} else {
							showNotification();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		pollThread.start();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		this.isStop = true;
		if (pollThread != null) {
			pollThread.interrupt();
		}
		super.onDestroy();
	}
}
