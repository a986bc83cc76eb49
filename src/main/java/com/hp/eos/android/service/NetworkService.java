/*
 * Declares the HTTP calls scripts can use (blocking and callback-based requests, URL encoding,
 * downloads and async posting), with a shared NetworkServiceImpl instance in networkService and a
 * callback type that receives result maps.
 */
package com.hp.eos.android.service;

import java.util.Map;

public interface NetworkService {
	String curl(String url, Object params, String method, String encoding);

	void curl(String url, String method, String message, String encoding, HttpCallBack callback);

	String urldecode(String string);

	String urlencode(String string);
	
	String download(String src,String dst);

	NetworkService networkService = new NetworkServiceImpl();

	boolean asyncPost(final String targeturl, final String dstPath, final String encoding);

	/**
	 * Receives the result of the callback-based curl as a map, through onsuccess or onfail.
	 */
	public interface HttpCallBack {
		public void onsuccess(Map<String, Object> map);

		public void onfail(Map<String, Object> map);
	}
}
