package com.hp.marykay.channel.utils;

/**
 * 下载任务监听器
 */
public abstract class DownloadTaskListener {

	/**
	 * Called on every progress step of a running task, and once when it ends.
	 * 
	 * @param task the task that changed
	 */
	public abstract void onUpdate(DownloadTask task);
}
