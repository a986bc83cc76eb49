package com.hp.marykay.mycustomer.service;

import android.util.Log;

import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.view.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.NullArgumentException;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * HTTP downloads of the generic download service. Data goes to "<path>.part" and is resumed from
 * it with a Range header; redirects are followed here and reported to the caller.
 */
public class GenericDownloader {
	private static final String TAG = GenericDownloader.class.getSimpleName();
	private static final int DEFAULT_BUFFER_SIZE = 8192;
	/**
	 * A chain longer than this is treated as a failure.
	 */
	private static final int MAX_REDIRECTS = 5;
	/**
	 * Matches a Content-Range value such as "bytes 1000-4999/5000": group 1 is the start offset
	 * and group 3 is the total size.
	 */
	private static final Pattern PATTERN_RANGE = Pattern.compile("bytes\\s(\\d+)\\-(\\d+)/(\\d+)");

	private static final GenericDownloader instance = new GenericDownloader();

	/**
	 * A URL stays in this map from prepareRequest until abortRequest or the end of its download.
	 * Its absence is how a running download detects a cancellation.
	 */
	private Map<UUURL, HttpRequestBase> requests = new HashMap<UUURL, HttpRequestBase>();

	public static GenericDownloader getInstance() {
		return instance;
	}

	/**
	 * Key of one download entry's request; each entry keeps its own instance.
	 */
	public static class UUURL {
		private final String url;
		private final String infoId;

		public UUURL(String url, String infoId) {
			this.url = url;
			this.infoId = infoId;
		}

		public String getUrl() {
			return url;
		}

		public String getInfoId() {
			return infoId;
		}
	}

	/**
	 * Each prepare puts a fresh request, so a retried download never reuses a spent one.
	 */
	public void prepareRequest(UUURL url) {
		synchronized (requests) {
			requests.put(url, new HttpGet(url.getUrl()));
		}
	}

	public void abortRequest(UUURL url) {
		synchronized (requests) {
			HttpRequestBase request = requests.remove(url);
			if (request != null) {
				request.abort();
			}
		}
	}

	/**
	 * Downloads the prepared request into path. The monitor gets init, perform and done; cancel
	 * only when the download fails, not when it was aborted.
	 * 
	 * @return true when path holds the complete file
	 */
	public boolean download(UUURL uuurl, String path, ProgressMonitor monitor, GenericRedirectListener redirect) {
		if (uuurl.getUrl() == null) {
			throw new NullArgumentException("url");
		}
		if (path == null) {
			throw new NullArgumentException("path");
		}
		File tempFile = new File(path + ".part");
		boolean succeed = doDownload(uuurl, tempFile, monitor, redirect);
		synchronized (requests) {
			// Still registered means the download ended by itself; a failure is then reported.
			HttpRequestBase request = requests.remove(uuurl);
			if (request == null) {
				return false;
			}
			request.abort();
		}
		if (succeed) {
			File destFile = new File(path);
			if (destFile.exists()) {
				try {
					FileUtils.copyFile(tempFile, destFile);
					tempFile.delete();
				} catch (IOException e) {
					tempFile.delete();
					succeed = false;
				}
			} else {
				succeed = tempFile.renameTo(destFile);
			}
		}
		if (monitor != null) {
			if (succeed) {
				monitor.done();
			} else {
				monitor.cancel();
			}
		}
		return succeed;
	}

	private static HttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSocketBufferSize(params, DEFAULT_BUFFER_SIZE);
		// Redirects are followed in doDownload, so each one can be reported.
		HttpClientParams.setRedirecting(params, false);
		if (SystemConfig.CURRENT != null) {
			HttpConnectionParams.setConnectionTimeout(params, SystemConfig.CURRENT.getHttpTimeout());
			HttpConnectionParams.setSoTimeout(params, SystemConfig.CURRENT.getHttpTimeout());
			HttpProtocolParams.setUserAgent(params, SystemConfig.CURRENT.getHttpUserAgent() + " (Apache HttpClient)");
		}

		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		ClientConnectionManager conMgr = new SingleClientConnManager(params, schReg);
		return new DefaultHttpClient(conMgr, params);
	}

	private boolean doDownload(UUURL uuurl, File destFile, ProgressMonitor monitor, GenericRedirectListener redirect) {
		long existsContentSize = 0;
		long remoteContentSize = 0;
		long startIndex = 0;
		HttpRequestBase request;

		if (destFile.exists()) {
			existsContentSize = destFile.length();
		} else {
			File fileDir = destFile.getParentFile();
			if (fileDir != null && !fileDir.isDirectory()) {
				fileDir.mkdirs();
			}
		}

		synchronized (requests) {
			request = requests.get(uuurl);
			if (request == null) {
				// Not prepared, or already aborted.
				return false;
			}
		}

		HttpClient client = createHttpClient();
		try {
		HttpResponse response = null;
		for (int redirects = 0; ; redirects++) {
			if (existsContentSize != 0) {
				request.addHeader("Range", "bytes=" + existsContentSize + "-");
			}
			try {
				response = client.execute(request);
			} catch (IOException e) {
				Log.d(TAG, "Unable to execute the HTTP request to access: " + request.getURI(), e);
				return false;
			}
			StatusLine statusLine = response.getStatusLine();
			int httpStatus = statusLine == null ? 0 : statusLine.getStatusCode();
			Header location = response.getFirstHeader("Location");
			boolean isRedirect = httpStatus == HttpStatus.SC_MOVED_PERMANENTLY || httpStatus == HttpStatus.SC_MOVED_TEMPORARILY
					|| httpStatus == HttpStatus.SC_SEE_OTHER || httpStatus == HttpStatus.SC_TEMPORARY_REDIRECT;
			if (!isRedirect || location == null) {
				break;
			}
			if (redirects >= MAX_REDIRECTS) {
				Log.d(TAG, "Too many redirects from: " + uuurl.getUrl());
				return false;
			}
			// A relative Location is resolved against the URL that answered.
			String target = request.getURI().resolve(location.getValue()).toString();
			try {
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
			} catch (IOException e) {
			}
			if (redirect != null) {
				redirect.redirect(null, target);
			}
			synchronized (requests) {
				// An abort during the hop leaves nothing to follow.
				if (requests.get(uuurl) != request) {
					return false;
				}
				request = new HttpGet(URI.create(target));
				requests.put(uuurl, request);
			}
		}

		HttpEntity entity = response.getEntity();
		if (entity == null) {
			Log.d(TAG, "Unable to get the response entry from: " + request.getURI());
			return false;
		}

		int httpStatus = response.getStatusLine().getStatusCode();
		switch (httpStatus) {
			case HttpStatus.SC_OK:
				// The whole body: writing restarts at offset 0.
				remoteContentSize = entity.getContentLength();
				break;
			case HttpStatus.SC_PARTIAL_CONTENT:
				Header contentRange = response.getFirstHeader("Content-Range");
				Matcher m = contentRange == null ? null : PATTERN_RANGE.matcher(contentRange.getValue());
				if (m == null || !m.matches()) {
					Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + request.getURI());
					return false;
				}
				startIndex = Long.parseLong(m.group(1));
				remoteContentSize = Long.parseLong(m.group(3));
				// The server may not start past what is already on disk.
				if (startIndex > existsContentSize) {
					Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + request.getURI());
					return false;
				}
				break;
			default:
				Log.d(TAG, "Get invalid status code " + httpStatus + " from: " + request.getURI());
				return false;
		}

		RandomAccessFile raf = null;
		InputStream istream = null;
		try {
			raf = new RandomAccessFile(destFile, "rw");
			raf.seek(startIndex);
			// A full body replaces a longer partial file.
			raf.setLength(startIndex);
			if (monitor != null) {
				monitor.init(remoteContentSize, startIndex);
			}
			istream = entity.getContent();
			byte[] bytes = new byte[DEFAULT_BUFFER_SIZE];
			int readLen;
			while ((readLen = istream.read(bytes)) != -1) {
				// Checked before every chunk so that an abort stops writing within one buffer.
				synchronized (requests) {
					if (!requests.containsKey(uuurl)) {
						return false;
					}
				}
				raf.write(bytes, 0, readLen);
				if (monitor != null) {
					monitor.perform(readLen);
				}
			}
			// A body that ends before the announced size is incomplete.
			if (remoteContentSize >= 0 && raf.length() < remoteContentSize) {
				return false;
			}
		} catch (IOException e) {
			Log.d(TAG, "Download interrupted: " + request.getURI(), e);
			return false;
		} finally {
			IOUtils.closeQuietly(istream);
			try {
				entity.consumeContent();
			} catch (IOException e) {
			}
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
