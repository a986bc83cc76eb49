package com.hp.marykay.channel.utils;

import com.hp.eos.android.view.ProgressMonitor;

/**
 * 视频下载服务
 */
public interface DownloadService {

	/**
	 * Interface fields are implicitly public static final, so every task shares this single
	 * instance.
	 */
	DownloadService downloadService = new DownloadServiceImpl();

	/**
	 * Registers the request for the url, so a following download can run and an abort can cancel it.
	 */
	void prepare(UUURL url);

	/**
	 * Cancels the request for the url; a running download stops within one buffer.
	 */
	void abort(UUURL url);

	/**
	 * Downloads the url into destFile, resuming from destFile + ".part".
	 * 
	 * @return true when the file is complete
	 */
	boolean download(UUURL url, String destFile, ProgressMonitor monitor);

	/**
	 * Key of one download request. Each task keeps its own instance, so requests match by identity.
	 */
	static class UUURL {
		private final String url;

		public UUURL(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}
}
