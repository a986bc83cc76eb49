/*
 * Describes one video download: its id, icon, size, duration and title, all kept as plain text for
 * display, next to the URL, destination and listener that it hands to DownloadTask.
 */
package com.hp.marykay.channel.utils;

/**
 * 视频下载任务
 */
public class VideoDownloadTask extends DownloadTask {

	private String id;

	private String icon;

	/**
	 * Size in MB, as text.
	 */
	private String size;

	/**
	 * Duration in seconds, as text.
	 */
	private String duration;

	private String title;

	/**
	 * 空任务
	 */
	public VideoDownloadTask() {
		super();
	}

	/**
	 * Passes the URL, destination and listener straight to DownloadTask; every video field stays
	 * null until its setter runs.
	 */
	public VideoDownloadTask(String url, String dest, DownloadTaskListener listener) {
		super(url, dest, listener);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
