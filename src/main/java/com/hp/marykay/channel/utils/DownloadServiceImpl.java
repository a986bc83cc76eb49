/*
 * Downloads a URL into a file over HTTP and resumes from a partial file with a Range header.
 * Callers register a request with prepare and then call download. abort removes the request and
 * aborts it, and doDownload checks the shared requests map before it starts and after every buffer
 * it reads, so removing the entry is what cancels a transfer. Bytes go to destFile plus ".part",
 * which replaces destFile only after a complete transfer. The ProgressMonitor receives init and
 * perform, then done or cancel. Every access to the map is synchronized on the map itself.
 */
package com.hp.marykay.channel.utils;

import android.util.Log;

import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.view.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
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
 * DownloadService的HTTP实现
 * 暂不支持分段下载
 * 
 */
public class DownloadServiceImpl implements DownloadService {
	private static final String TAG = DownloadServiceImpl.class.getSimpleName();
	private static final int DEFAULT_BUFFER_SIZE = 8192;
	/**
	 * Parses a Content-Range value such as "bytes 100-999/1000" into start 100, end 999 and total
	 * 1000.
	 */
	private static final Pattern PATTERN_RANGE = Pattern.compile("bytes\\s(\\d+)\\-(\\d+)/(\\d+)");
	
	/**
	 * One HttpGet per UUURL: an entry that is present means the download may run, and an absent
	 * entry means it was never prepared, was cancelled or has finished.
	 */
	private Map<UUURL, HttpRequestBase> requests = new HashMap<UUURL, HttpRequestBase>();

	@Override
	public void prepare(UUURL url) {
		synchronized (requests) {
			// Calling prepare twice keeps the first request, so a transfer that is already using
			// it is not reset.
			if (!requests.containsKey(url)) {
				requests.put(url, new HttpGet(url.getUrl()));
			}
		}
	}

	@Override
	public void abort(UUURL url) {
		synchronized (requests) {
			if (requests.containsKey(url)) {
				HttpRequestBase request = requests.remove(url);
				// Aborting the request also breaks the connection of a transfer in progress, so
				// the transfer stops instead of waiting for the next read.
				request.abort();
			}
		}
	}

	@Override
	public boolean download(UUURL url, String destFile, ProgressMonitor monitor) {
		// The public entry point always makes a single attempt.
		return download(url, destFile, 1, monitor);
	}
	
	private boolean download(UUURL uuurl, String destFile, int retryCount, ProgressMonitor monitor) {
		// 参数校验
		if (uuurl.getUrl() == null) {
			throw new NullArgumentException("url");
		}
		if (destFile == null) {
			throw new NullArgumentException("destFile");
		}
		if (retryCount <= 0) {
			throw new IllegalArgumentException("retryCount must greater than zero");
		}
		
		// Partial data stays in the .part file, so an incomplete download never replaces destFile,
		// and the next attempt resumes from the length of the .part file.
		File tempFile = new File(destFile + ".part");
		for (int i = 0; i < retryCount; i++) {
			if (doDownload(uuurl, tempFile, monitor)) {
				// 重命名
				if (new File(destFile).exists()) {
					try {
						FileUtils.copyFile(tempFile, new File(destFile));
						tempFile.delete();
					} catch (IOException e) {
						// 文件复制异常时，删除已下载文件
						tempFile.delete();
						return false;
					}
				} else if (!tempFile.renameTo(new File(destFile))) {
					return false;
				}
				return true;
			}
		}
		
		return false;
	}
	
	private HttpClient getHttpClient() {
		return createHttpClient();
	}
	/**
	 * A fresh client with a single-connection manager is built for every doDownload and shut down
	 * in that method's outer finally. Timeouts and the user agent are set only when
	 * SystemConfig.CURRENT is non-null; otherwise the HttpClient defaults apply.
	 */
	private static HttpClient createHttpClient(){
        
		HttpParams params = new BasicHttpParams();
		
		//设置参数
		HttpConnectionParams.setSocketBufferSize(params, DEFAULT_BUFFER_SIZE);
        if (SystemConfig.CURRENT != null) {
	        HttpConnectionParams.setConnectionTimeout(params, SystemConfig.CURRENT.getHttpTimeout());
			HttpConnectionParams.setSoTimeout(params, SystemConfig.CURRENT.getHttpTimeout());
			HttpProtocolParams.setUserAgent(params, SystemConfig.CURRENT.getHttpUserAgent() + " (Apache HttpClient)");
        }
 
        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
 
        ClientConnectionManager conMgr = new SingleClientConnManager(params, schReg);
        HttpClient client = new DefaultHttpClient(conMgr, params);

        return client;
    }
	
	private boolean doDownload(UUURL uuurl, File destFile, ProgressMonitor monitor) {
		long remoteContentSize = 0;
		long exsitsContentSize = 0;
		long startIndex = 0;
		boolean init = true;
		boolean succeed = true;
		RandomAccessFile raf = null;
		InputStream istream = null;
		HttpRequestBase request = null;
		HttpEntity entity = null;
		
		// The length of an existing .part file becomes the requested resume offset.
		if (destFile.exists()) {
			exsitsContentSize = destFile.length();
		} else { // 如果文件不存在，则创建文件目录
			File fileDir = destFile.getParentFile();
			if (!fileDir.exists() || !fileDir.isDirectory()) {
				fileDir.mkdirs();
			}
		}
		
		synchronized (requests) {
			request = requests.get(uuurl);
			// A missing entry means prepare was never called or abort has already run.
			if (request == null) {
				// 已取消下载
				return false;
			}
		}
		
		// 续传
		if (exsitsContentSize != 0) {
			// For example, 4096 bytes on disk send "Range: bytes=4096-".
			request.addHeader("Range", "bytes=" + exsitsContentSize + "-");
		}
		
		HttpClient client = getHttpClient();
		try {
		HttpResponse response;
		try {
			response = client.execute(request);
		} catch (IOException e) {
			Log.d(TAG, "Unable to execute the HTTP request to access: " + uuurl.getUrl(), e);
			if (init && monitor != null) {
				monitor.cancel();
			}
			return false;
		}
		
		StatusLine statusLine = response.getStatusLine();
		if (statusLine == null) {
			// 无法获取响应状态，下载失败
			Log.d(TAG, "Unable to get the response status from: " + uuurl.getUrl());
			if (init && monitor != null) {
				monitor.cancel();
			}
			return false;
		}
		
		entity = response.getEntity();
		if (entity == null) {
			// 无法获取响应体，下载失败
			Log.d(TAG, "Unable to get the response entry from: " + uuurl.getUrl());
			if (init && monitor != null) {
				monitor.cancel();
			}
			return false;
		}
		
		int httpStatus = statusLine.getStatusCode();
		switch (httpStatus) {
			case HttpStatus.SC_OK:
				// A 200 reply means the server sent the whole body, so startIndex stays 0 and the
				// file is rewritten from the start. getContentLength returns -1 when the length is
				// unknown, which turns off the completeness check below.
				remoteContentSize = entity.getContentLength();
				break;
			case HttpStatus.SC_PARTIAL_CONTENT:
				Header contentRange = response.getFirstHeader("Content-Range");
				if (contentRange == null) {
					Log.d(TAG, "Unable to get the Content-Range with 206 (Partial) from: " + uuurl.getUrl());
					if (init && monitor != null) {
						monitor.cancel();
					}
					return false;
				}
				Matcher m = PATTERN_RANGE.matcher(contentRange.getValue());
				if (m.matches()) {
					startIndex = Long.parseLong(m.group(1));
					remoteContentSize = Long.parseLong(m.group(3));
				} else {
					Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + uuurl.getUrl());
					if (init && monitor != null) {
						monitor.cancel();
					}
					return false;
				}
				// 服务器返回的起始位置不能超过本地已下载的大小
				if (startIndex > exsitsContentSize) {
					Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + uuurl.getUrl());
					if (init && monitor != null) {
						monitor.cancel();
					}
					return false;
				}
				break;
			default:
				Log.d(TAG, "Get invalid status code " + httpStatus + " from: " + uuurl.getUrl());
				if (init && monitor != null) {
					monitor.cancel();
				}
				return false;
		}
		
		try {
			raf = new RandomAccessFile(destFile, "rw");
			raf.seek(startIndex);
			// From here on, exsitsContentSize counts the bytes on disk from the position the
			// server chose, which the completeness check uses.
			exsitsContentSize = startIndex;
			if (monitor != null) {
				monitor.init(remoteContentSize, startIndex);
			}

			try {
				// 开始下载文件
				istream = entity.getContent();
				int bufferSize = DEFAULT_BUFFER_SIZE;
				byte[] bytes = new byte[bufferSize];
				int readLen = 0;
				while ((readLen = istream.read(bytes)) != -1) {
					synchronized (requests) {
						// A cancellation is noticed between buffers, so at most one buffer of 8192
						// bytes is written after abort.
						if (!requests.containsKey(uuurl)) {
							// 已取消下载
							succeed = false;
							break;
						}
					}
					raf.write(bytes, 0, readLen);
					exsitsContentSize += readLen;
					if (monitor != null) {
						monitor.perform(readLen);
					}
				}
				
				// A short body fails the attempt: a total of 1000 with only 900 received returns
				// false and keeps the .part file for a resume.
				if (succeed && remoteContentSize >= 0 && exsitsContentSize < remoteContentSize) {
					succeed = false;
				}
				
				if (!succeed && monitor != null) {
					monitor.cancel();
				}
			} finally {
				IOUtils.closeQuietly(istream);
				try {
					// Consuming the entity releases the connection even when the loop stopped
					// early.
					entity.consumeContent();
				} catch (IOException e) {
				}
			}
			
		} catch (Exception e) {
			succeed = false;
			if (monitor != null) {
				monitor.cancel();
			}
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
				}
			}
		}
		
		if (!succeed) {
			return false;
		}
		
		if (monitor != null) {
			monitor.done();
		}
		
		// Removing the request after success means a later prepare builds a fresh HttpGet without
		// the Range header added here.
		synchronized (requests) {
			if (requests.containsKey(uuurl)) {
				request = requests.remove(uuurl);
				request.abort();
			}
		}
		
		return true;
		} finally {
			// Runs on every return path after the client is created, including the early failure
			// returns, because each client owns its own connection manager.
			client.getConnectionManager().shutdown();
		}
	}
}
