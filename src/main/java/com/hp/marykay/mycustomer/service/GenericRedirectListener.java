package com.hp.marykay.mycustomer.service;

/**
 * Told when a download's server answers with a redirect.
 */
public interface GenericRedirectListener {

	/**
	 * @param info the download entry; null means the entry that owns the download
	 * @param location the URL the server redirected to
	 */
	public void redirect(GenericDownloadInfo info, String location);
}
