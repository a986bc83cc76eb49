/*
 * Sends HTTP GET and POST requests and downloads files through Apache HttpClient, building a new
 * client from SystemConfig settings for every request. The get and post overloads all lead to one
 * full method each. That method appends URL-encoded query parameters, adds headers and executes
 * the request, and for URLs under the configured server it saves the client's cookies. The
 * AsString variants then read the body only on a 200 reply. Downloads write to a ".part" file
 * beside the target, resume with Range requests and move the file into place on success; cookies
 * carry across clients by being saved to the system database and loaded into each new client for
 * server URLs.
 */
package com.hp.eos.android.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.view.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.SetCookie2;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie2;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Default implementation of {@link HttpService}.
 */
public class HttpServiceImpl implements HttpService {

	private static final String TAG = HttpServiceImpl.class.getSimpleName();
	
	/**
	 * Used both as the socket buffer size of each client and as the read buffer size when a
	 * download is copied to disk.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 8 * 1024;

	
	/**
	 * Parses a Content-Range value such as "bytes 400-999/1000" into start 400, end 999 and total
	 * length 1000; matches() requires the whole header to fit, so a "*" total or extra text is
	 * rejected.
	 */
	private static final Pattern PATTERN_RANGE = Pattern.compile("bytes\\s(\\d+)\\-(\\d+)/(\\d+)");
	
	/**
	 * Makes TLS sockets from its own SSLContext, not from the truststore handed to the superclass;
	 * init(null, null, null) gives that context the platform's default key and trust managers.
	 */
	public static class SSLSocketFactoryImp extends SSLSocketFactory {
        final SSLContext sslContext = SSLContext.getInstance("TLS");

        public SSLSocketFactoryImp(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Layers TLS over an already connected socket, for example one opened through a proxy,
            // and then checks the host name against the certificate.
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            try {
                getHostnameVerifier().verify(host, sslSocket);
            } catch (IOException e) {
                // A socket that fails host name verification is closed before the error is
                // rethrown, so it does not stay open.
                try {
                    sslSocket.close();
                } catch (IOException ignore) {
                }
                throw e;
            }
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket, which the connection manager connects itself.
            return sslContext.getSocketFactory().createSocket();
        }
    }
	
	
	/**
	 * SSL factory for https on port 443 in every client this instance builds; when null,
	 * createHttpClient builds an SSLSocketFactoryImp instead.
	 */
	public SSLSocketFactory customFactory;
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#isConnected()
	 */
	@Override
	public boolean isConnected() {
		Context context = RuntimeContext.getContext();
		
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// Without an active network the manager returns null, which counts as not connected.
		return info != null && info.isConnected();
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#isWifi()
	 */
	@Override
	public boolean isWifi() {
		Context context = RuntimeContext.getContext();
		
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A device without this radio has no info for it, and is not connected through it.
		return info != null && info.isConnected();
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#isMobile()
	 */
	@Override
	public boolean isMobile() {
		Context context = RuntimeContext.getContext();
		
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// A device without this radio has no info for it, and is not connected through it.
		return info != null && info.isConnected();
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#get(java.lang.String)
	 */
	@Override
	public HttpResponse get(String url) {
		return get(url, null, null);
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#getAsString(java.lang.String)
	 */
	@Override
	public String getAsString(String url) {
		return getAsString(url, null, null);
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#get(java.lang.String, java.util.List)
	 */
	@Override
	public HttpResponse get(String url, List<NameValuePair> queryParams) {
		return get(url, queryParams, null);
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#getAsString(java.lang.String, java.util.List)
	 */
	@Override
	public String getAsString(String url, List<NameValuePair> queryParams) {
		return getAsString(url, queryParams, null);
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#get(java.lang.String, java.util.List, java.util.List)
	 */
	@Override
	public HttpResponse get(String url, List<NameValuePair> queryParams,
			List<NameValuePair> headers) {
		// Any failure after this check is logged and turned into a null result rather than thrown;
		// the caller owns the returned response and its entity.
		if (url == null) {
			throw new NullArgumentException("url");
		}
		
		// Query parameters are added to the URL before it is used for both the request and the
		// cookie decision below.
		url = buildUrl(url, queryParams);
		
		HttpGet get = new HttpGet(url);
		if (headers != null) {
			for (NameValuePair header : headers) {
				get.addHeader(header.getName(), header.getValue());
			}
		}
		
		HttpResponse response = null;
		
		try {
			HttpClient client = getHttpClient(url);
			response = client.execute(get);
			// The cast holds because createHttpClient always returns a DefaultHttpClient. Cookies
			// are saved after every successful execute to the server, whose saved cookies the
			// client started with.
			if (isServerUrl(url)) {
				storeCookie((DefaultHttpClient) client);
			}
		} catch (Exception e) {
			Log.d(TAG, "Unable to execute the HTTP request to access: " + url, e);
		}

		return response;
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#getAsString(java.lang.String, java.util.List, java.util.List)
	 */
	@Override
	public String getAsString(String url, List<NameValuePair> queryParams,
			List<NameValuePair> headers) {
		HttpResponse response = get(url, queryParams, headers);
		// A null response means the request failed; a non-200 status or an unreadable body also
		// yields null through getResponseBodyAsString.
		return response == null ? null : getResponseBodyAsString(response);
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#post(java.lang.String, java.util.List)
	 */
	@Override
	public HttpResponse post(String url, List<NameValuePair> params) {
		return post(url, params, null, null);
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#postAsString(java.lang.String, java.util.List)
	 */
	@Override
	public String postAsString(String url, List<NameValuePair> params) {
		return postAsString(url, params, null, null);
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#post(java.lang.String, java.util.List, java.util.List)
	 */
	@Override
	public HttpResponse post(String url, List<NameValuePair> params,
			List<NameValuePair> queryParams) {
		return post(url, params, queryParams, null);
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#postAsString(java.lang.String, java.util.List, java.util.List)
	 */
	@Override
	public String postAsString(String url, List<NameValuePair> params,
			List<NameValuePair> queryParams) {
		return postAsString(url, params, queryParams, null);
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#post(java.lang.String, java.util.List, java.util.List, java.util.List)
	 */
	@Override
	public HttpResponse post(String url, List<NameValuePair> params,
			List<NameValuePair> queryParams, List<NameValuePair> headers) {
		HttpEntity entity = null;
		// Null params send the POST with no body; otherwise the pairs become a UTF-8 form-encoded
		// body.
		if (params != null) {
			try {
				entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			} catch (UnsupportedEncodingException e) {
				Log.w(TAG, e);
				// Reports an encoding failure as null, the same result as a failed request.
				return null;
			}
		}
		
		return post(url, entity, queryParams, headers);
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#postAsString(java.lang.String, java.util.List, java.util.List, java.util.List)
	 */
	@Override
	public String postAsString(String url, List<NameValuePair> params,
			List<NameValuePair> queryParams, List<NameValuePair> headers) {
		HttpResponse response = post(url, params, queryParams, headers);
		return response == null ? null : getResponseBodyAsString(response);
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#post(java.lang.String, org.apache.http.HttpEntity)
	 */
	@Override
	public HttpResponse post(String url, HttpEntity entity) {
		return post(url, entity, null, null);
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#postAsString(java.lang.String, org.apache.http.HttpEntity)
	 */
	@Override
	public String postAsString(String url, HttpEntity entity) {
		return postAsString(url, entity, null, null);
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#post(java.lang.String, org.apache.http.HttpEntity, java.util.List)
	 */
	@Override
	public HttpResponse post(String url, HttpEntity entity,
			List<NameValuePair> queryParams) {
		return post(url, entity, queryParams, null);
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#postAsString(java.lang.String, org.apache.http.HttpEntity, java.util.List)
	 */
	@Override
	public String postAsString(String url, HttpEntity entity,
			List<NameValuePair> queryParams) {
		return postAsString(url, entity, queryParams, null);
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#post(java.lang.String, org.apache.http.HttpEntity, java.util.List, java.util.List)
	 */
	@Override
	public HttpResponse post(String url, HttpEntity entity,
			List<NameValuePair> queryParams, List<NameValuePair> headers) {
		if (url == null) {
			throw new NullArgumentException("url");
		}
		
		url = buildUrl(url, queryParams);
		
		HttpPost post = new HttpPost(url);
		
		// A null entity is passed straight through, giving a POST without a body.
		post.setEntity(entity);
		
		if (headers != null) {
			for (NameValuePair header : headers) {
				post.addHeader(header.getName(), header.getValue());
			}
		}
		
		HttpResponse response = null;
		
		try {
			HttpClient client = getHttpClient(url);
			response = client.execute(post);
			// Cookies are saved only for server URLs, and the client was started with that
			// server's saved cookies by createHttpClient.
			if (isServerUrl(url)) {
				storeCookie((DefaultHttpClient) client);
			}
		} catch (Exception e) {
			Log.d(TAG, "Unable to execute the HTTP request to access: " + url, e);
		}

		return response;
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#postAsString(java.lang.String, org.apache.http.HttpEntity, java.util.List, java.util.List)
	 */
	@Override
	public String postAsString(String url, HttpEntity entity,
			List<NameValuePair> queryParams, List<NameValuePair> headers) {
		HttpResponse response = post(url, entity, queryParams, headers);
		return response == null ? null : getResponseBodyAsString(response);
	}
	
	/**
	 * Reads the body as text only for status 200 with an entity and returns null in every other
	 * case. The entity is always consumed afterwards so that its stream is released.
	 */
	private String getResponseBodyAsString(HttpResponse response) {
		String result = null;
		
		StatusLine statusLine = response.getStatusLine();
		if (statusLine == null) {
			Log.d(TAG, "Unable to get the response status.");
		} else {
			int statusCode = statusLine.getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				Log.d(TAG, "Get invalid status code " + statusCode + " " + statusLine.getReasonPhrase());
			} else {
				HttpEntity entity = response.getEntity();
				if (entity == null) {
					Log.d(TAG, "Unable to get the response entry.");
				} else {
					try {
						result = EntityUtils.toString(entity);
					} catch (Exception e) {
						Log.w(TAG, "Unable to get the response body as text.", e);
					} finally {
						try {
							entity.consumeContent();
						} catch (IOException ignore) {}
					}
				}
			}
		}
		return result;
	}
	
	private String buildUrl(String url, List<NameValuePair> queryParams) {
		if (queryParams != null && !queryParams.isEmpty()) {
			StringBuilder builder = new StringBuilder(url);
			if (url.contains("?")) {
				builder.append('&');
			} else {
				builder.append('?');
			}
			
			for (NameValuePair queryParam : queryParams) {
				builder.append(URLEncoder.encode(queryParam.getName()));
				builder.append('=');
				if (queryParam.getValue() != null) {
					builder.append(URLEncoder.encode(queryParam.getValue()));
				}
				builder.append('&');
			}
			
			// Drops the "&" left after the last pair; the list is known to be non-empty, so there
			// is always one.
			builder.setLength(builder.length() - 1);
			
			url = builder.toString();
		}
		
		return url;
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#download(java.lang.String, com.hp.eos.android.view.ProgressMonitor)
	 */
	@Override
	public File download(String url, ProgressMonitor monitor) {
		// Hashes the query into the file name by default and makes a single attempt.
		return download(url, 1, true, monitor);
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#download(java.lang.String, boolean, com.hp.eos.android.view.ProgressMonitor)
	 */
	@Override
	public File download(String url, boolean hashWithQuery, ProgressMonitor monitor) {
		return download(url, 1, hashWithQuery, monitor);
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#download(java.lang.String, int, com.hp.eos.android.view.ProgressMonitor)
	 */
	@Override
	public File download(String url, int retryCount, ProgressMonitor monitor) {
		return download(url, retryCount, true, monitor);
	}
	
	@Override
	public File download(String url, int retryCount, boolean hashWithQuery, ProgressMonitor monitor) {
		File destFile;
		
		if (url == null) {
			throw new NullArgumentException("url");
		} else if (retryCount <= 0) {
			// The message comes from a string resource named by this key.
			throw new IllegalArgumentException(RuntimeContext.getString("hsi_error_retrycount"));
		}
		
		// The target is named from the MD5 of the URL, so a repeat download of the same URL reuses
		// the same file and its ".part" sibling.
		destFile = getTempFile(url, hashWithQuery);

		// Each pass makes one attempt, so the total number of attempts equals retryCount. A
		// partial ".part" file left by a failed pass is resumed by the next one.
		for (int i = 0; i < retryCount; ++i) {
			if (download(url, destFile, 1, monitor)) {
				return destFile;
			}
		}
		
		// download fail
		destFile.delete();
		destFile = null;
		
		return destFile;
	}

	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#download(java.lang.String, java.io.File, com.hp.eos.android.view.ProgressMonitor)
	 */
	@Override
	public boolean download(String url, File destFile, ProgressMonitor monitor) {
		return download(url, destFile, 1, monitor);
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.service.HttpService#download(java.lang.String, java.io.File, int, com.hp.eos.android.view.ProgressMonitor)
	 */
	@Override
	public boolean download(String url, File destFile, int retryCount, ProgressMonitor monitor) {
		if (url == null) {
			throw new NullArgumentException("url");
		} else if (destFile == null) {
			throw new NullArgumentException("destFile");
		} else if (retryCount <= 0) {
			throw new IllegalArgumentException(RuntimeContext.getString("hsi_error_retrycount"));
		}
		
		// Data is collected next to the target under a ".part" name, so the target only changes
		// once a download completes.
		File tempFile = new File(destFile.getAbsolutePath() + ".part");
		
		int i = 0;
		
		boolean success = false;
		
		// Each failed doDownload may leave the ".part" file partly filled; the next call resumes
		// from its length.
		while (i < retryCount) {
			success = doDownload(url,  tempFile, monitor);
			if (success) {
				break;
			} else {
				++i;
			}
		}
		
		if (success) {
			// When the target already exists, its contents are overwritten by a copy and the
			// partial file is deleted. Otherwise a rename is tried, and if the rename fails the
			// method reports false and the ".part" file stays.
			if (destFile.exists()) {
				try {
					FileUtils.copyFile(tempFile, destFile);
					tempFile.delete();
				} catch (IOException e) {
					tempFile.delete();
					return false;
				}
			} else if (!tempFile.renameTo(destFile)) {
				return false;
			}
		}
		
		return success;
	}
	
	private HttpClient getHttpClient(String host) throws Exception {
		// Builds a new client per request, so no connection or cookie store is shared between
		// calls except through the saved cookies.
		return createHttpClient(host, customFactory);
	}
	
	/**
	 * Builds a client with browser-compatible cookie rules and an 8 KiB socket buffer. When
	 * SystemConfig.CURRENT is set, it also applies that config's timeout to both connect and read,
	 * its user agent with " (Apache HttpClient)" appended, and its proxy if a proxy host is given.
	 * The SingleClientConnManager holds one connection, so each client serves one request at a
	 * time.
	 */
	public static HttpClient createHttpClient(String host, SSLSocketFactory customFactory) throws Exception {
		HttpParams params = new BasicHttpParams();
		
		HttpConnectionParams.setSocketBufferSize(params, DEFAULT_BUFFER_SIZE);
		
		HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);
		
		SystemConfig config = SystemConfig.CURRENT;
		
		if (config != null) {
			HttpConnectionParams.setConnectionTimeout(params, SystemConfig.CURRENT.getHttpTimeout());
			HttpConnectionParams.setSoTimeout(params, SystemConfig.CURRENT.getHttpTimeout());
			
			HttpProtocolParams.setUserAgent(params, SystemConfig.CURRENT.getHttpUserAgent() + " (Apache HttpClient)");
			
			if (StringUtils.isNotEmpty(SystemConfig.CURRENT.getHttpProxyHost())) {
				String proxyHost = SystemConfig.CURRENT.getHttpProxyHost();
				int proxyPort = SystemConfig.CURRENT.getHttpProxyPort();
				
				Log.d(TAG, "proxyHost is " + proxyHost);
				Log.d(TAG, "proxyPort is " + proxyPort);
	            
	            HttpHost httpHost = new HttpHost(proxyHost, proxyPort);
	            
	            params.setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
			}
		}
		
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		
		if (customFactory == null) {
	        // An empty truststore only satisfies the superclass constructor; sockets are made by
	        // SSLSocketFactoryImp's own context.
	        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	        trustStore.load(null, null);
	        SSLSocketFactory sf = new SSLSocketFactoryImp(trustStore);
	        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			
			registry.register(new Scheme("https", sf, 443));
		} else {
			registry.register(new Scheme("https", customFactory, 443));
		}
		
		ClientConnectionManager connectionManager = new SingleClientConnManager(params, registry);
		
		DefaultHttpClient client = new DefaultHttpClient(connectionManager, params);
		
		// For server URLs this replaces the client's cookie store with the saved cookies.
		initCookie(client, host);
		
		return client;
	}
	
	@Override
	public void setSSLCustomFactory(SSLSocketFactory customFactory) {
		this.customFactory = customFactory;
	}
	
	/**
	 * Downloads url into tempFile, resuming from the file's current length, and loops until the
	 * bytes written reach the reported total length. Returns false on any failure and cancels the
	 * monitor. Only an unexpected status code deletes the partial file, so other failures keep the
	 * data for a later resume.
	 */
	private boolean doDownload(String url, File tempFile, ProgressMonitor monitor) {
		HttpGet get;
		HttpResponse response;
		HttpClient client = null;
		StatusLine statusLine;
		HttpEntity entity;
        
        boolean monitorInitialized = true;
        // Next byte offset to request; after a pass it equals the offset just past the last byte
        // written.
        long currrentRange;
        long startRange;
        long endRange;
        long contentLength;
        int statusCode;

		try {
			startRange = currrentRange = 0;
			endRange = contentLength = -1;
			 statusCode = -1;
			
			if (tempFile.exists()) {
				// An existing partial file means the first request asks only for the bytes after
				// it.
				currrentRange = tempFile.length();
			} else {
				File parentFile = tempFile.getParentFile();
				
				// Creates the missing parent directories so that the RandomAccessFile below can
				// create the file.
				if (!parentFile.exists() || !parentFile.isDirectory()) {
					parentFile.mkdirs();
				}
			}
			
			// keep requesting the remaining range until the whole content has been received
			while (true) {
				get = new HttpGet(url);
				if (currrentRange != 0) {
					// For example, with 400 bytes already on disk this asks for "bytes=400-".
					get.addHeader("Range", "bytes=" + currrentRange + "-");
				}
				
				try {
					if (client != null) {
						// The previous pass's client is shut down before a new one is built for
						// the next range request.
						client.getConnectionManager().shutdown();
					}
					client = getHttpClient(url);
					response = client.execute(get);
					
					// Unlike get and post, this saves cookies whatever the URL.
					storeCookie((DefaultHttpClient) client);
				} catch (IOException e) {
					Log.d(TAG, "Unable to execute the HTTP request to access: " + url, e);
					if (monitorInitialized && monitor != null) {
						monitor.cancel();
					}
					return false;
				}

				statusLine = response.getStatusLine();
				if (statusLine == null) {
					Log.d(TAG, "Unable to get the response status from: " + url);
					if (monitorInitialized && monitor != null) {
						monitor.cancel();
					}
					return false;
				} else {
					entity = response.getEntity();
					if (entity == null) {
						Log.d(TAG, "Unable to get the response entry from: " + url);
						if (monitorInitialized && monitor != null) {
							monitor.cancel();
						}
						return false;
					} else {
						statusCode = statusLine.getStatusCode();
						// A full 200 reply restarts writing at offset 0, even when a range was
						// requested. An unknown length gives -1, which ends the loop after this
						// pass.
						if (statusCode == HttpStatus.SC_OK) {
							startRange = 0;
							endRange = entity.getContentLength() - 1;
							contentLength = entity.getContentLength();
						} else if (statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
		                    Header range = response.getFirstHeader("Content-Range");
		                    if (range == null) {
		                    	Log.d(TAG, "Unable to get the Content-Range with 206 (Partial) from: " + url);
		                    	if (monitorInitialized && monitor != null) {
		                    		monitor.cancel();
		                    	}
		                    	return false;
		                    }
		                    
		                    Matcher matcher = PATTERN_RANGE.matcher(range.getValue());
		                    if (!matcher.matches()) {
		                    	Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + url);
		                    	if (monitorInitialized && monitor != null) {
		                    		monitor.cancel();
		                    	}
		                    	return false;
		                    }
		                    startRange = Long.parseLong(matcher.group(1));
		                    endRange = Long.parseLong(matcher.group(2));
		                    contentLength = Long.parseLong(matcher.group(3));
		                    
		                    // A range starting after what is already on disk would leave a gap, so
		                    // it is refused; a range starting earlier just rewrites bytes that are
		                    // already there.
		                    if (startRange > currrentRange) {
		                    	Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + url);
		                    	if (monitorInitialized && monitor != null) {
		                    		monitor.cancel();
		                    	}
		                    	return false;
		                    }
						} else {
							Log.d(TAG, "Get invalid status code " + statusCode + " from: " + url);
							if (tempFile.exists()) {
								tempFile.delete();
							}
							if (monitorInitialized && monitor != null) {
								monitor.cancel();
							}
	                        return false;
						}
					}
				}

				RandomAccessFile oSavedFile = null;
				InputStream inputStream = null;
				
				try {
					oSavedFile = new RandomAccessFile(tempFile, "rw");
					// Writes begin at the offset the server reported, and progress is counted from
					// there.
					oSavedFile.seek(startRange);
					currrentRange = startRange;
					
					if (monitor != null) {
						monitorInitialized = true;
						// Progress is reset on each pass to the total length and the starting
						// offset.
						monitor.init(contentLength, startRange);
					}
					
	                byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
	                int len = -1;
	                try {
	                	inputStream = entity.getContent();
	                	while ((len = inputStream.read(buf)) != -1) {
	                		oSavedFile.write(buf, 0, len);
	                		currrentRange += len;
	                		
	                		if (monitor != null) {
	        					monitor.perform(len);
	        				}
	                	}
	                } catch (Exception e) {
	                	if (monitor != null) {
	        				monitor.cancel();
	        			}
						
						return false;
	                } finally {
	                	IOUtils.closeQuietly(inputStream);
						try {
							entity.consumeContent();
						} catch (IOException ignore) {
						}
	                }
					
				} catch (Exception e) {
					if (monitor != null) {
						monitor.cancel();
					}
					return false;
				} finally {
					if (oSavedFile != null) {
						try {
							oSavedFile.close();
						} catch (IOException ignore) {
						}
					}
				}
				
				// Example: 400 bytes on disk, reply "bytes 400-999/1000"; 600 bytes are written,
				// the offset reaches 1000, and the download is done. If the stream ended early,
				// the loop asks again from the new offset.
				if (currrentRange >= contentLength) {
					if (monitor != null) {
						monitor.done();
					}
					return true;
				}
			}
			
		} catch (Exception e) {
			if (monitorInitialized && monitor != null) {
				monitor.cancel();
			}
			
			return false;
		} finally {
			// Shuts down the last client on every exit path, success included.
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
	}

	protected File getTempFile(String url, boolean hashWithQuery) {
		String uri = null;
		if (!hashWithQuery && url.contains("?")) {
			uri = url.substring(0, url.indexOf("?"));
		} else {
			uri = url;
		}
		
		File tempFile = new File(GlobalSandbox.sandbox().getTempRoot(), new String(Hex.encodeHex(DigestUtils.md5(uri))));
		
		return tempFile;
	}
	
	/**
	 * Field separator of the saved cookie format; it is regex-escaped when splitting because "|"
	 * is a regex metacharacter.
	 */
	private static final String COOKIE_SPLIT = "|";
	
	/**
	 * Loads the saved cookies into the client, but only for server URLs and only if some have been
	 * saved. Each line is version|name|value|domain|path|expiry, and a line with fewer than three
	 * fields is skipped.
	 */
	private static void initCookie(DefaultHttpClient client, String url) {
		if (isServerUrl(url)) {
			String strCookies = RuntimeContext.getSystemDatabase().loadString("cookies", "$cookies");
			if (strCookies != null) {
				CookieStore LOCAL_COOKIES = new BasicCookieStore();
				
				String[] strs = strCookies.split("\n");
				for (String str : strs) {
					
					String[] temp = str.split("\\" + COOKIE_SPLIT);
					if (temp.length >= 3) {
						// A version that does not parse as a number becomes 0.
						int version = NumberUtils.toInt(temp[0]);
						String name = temp[1];
						String value = temp[2];
						
						String domain = null;
						if (temp.length > 3) {
							// A field saved as a single space stands for null, and trimToNull
							// turns it back into null.
							domain = StringUtils.trimToNull(temp[3]);
						}
						
						String path = null;
						if (temp.length > 4) {
							path = StringUtils.trimToNull(temp[4]);
						}
						
						Date expiryDate = null;
						if (temp.length > 5 && StringUtils.isNotBlank(temp[5])) {
							try {
								// Reads the text written by Date.toGMTString in storeCookie; an
								// unparseable date leaves the cookie with no expiry.
								expiryDate = new Date(temp[5]);
							} catch (Exception e) {

							}
						}
						
						SetCookie2 cookie = new BasicClientCookie2(name, value);
						cookie.setVersion(version);
						cookie.setDomain(domain);
						cookie.setPath(path);
						cookie.setExpiryDate(expiryDate);
						
						LOCAL_COOKIES.addCookie(cookie);
					}
				}
				
				// Replaces the client's store only when a saved value exists, so otherwise the
				// client starts with an empty store.
				client.setCookieStore(LOCAL_COOKIES);
			}
		}
	}
	
	/**
	 * Whether the URL begins with the configured server address; false without a SystemConfig.
	 */
	public static boolean isServerUrl(String url) {
		return SystemConfig.CURRENT != null && url.startsWith(SystemConfig.CURRENT.getServerHttp());
	}
	
	/**
	 * Serializes every cookie in the client's store into the line format read by initCookie and
	 * saves it under the "cookies" key. A null domain, path or expiry is written as a single space
	 * so that the field count stays at six; for example, "0|sid|abc| |/| ".
	 */
	public static void storeCookie(DefaultHttpClient client) {
		List<Cookie> list = client.getCookieStore().getCookies();
		
		StringBuilder localBuffer = new StringBuilder();
		
		for (int i = 0; i < list.size(); i++) {
			Cookie cookie = list.get(i);
			
			Log.d(TAG, cookie.getName());
			
			int version = cookie.getVersion();
			String domain = cookie.getDomain() == null ? " " : cookie.getDomain();
			String value = cookie.getValue();
			String name = cookie.getName();
			String path = cookie.getPath() == null ? " " : cookie.getPath();
			String expiryDate = cookie.getExpiryDate() == null ? " " : cookie.getExpiryDate().toGMTString();
			
			localBuffer.append(version).append(COOKIE_SPLIT)
					   .append(name).append(COOKIE_SPLIT)
					   .append(value).append(COOKIE_SPLIT)
					   .append(domain).append(COOKIE_SPLIT)
					   .append(path).append(COOKIE_SPLIT)
					   .append(expiryDate);

			// Lines are joined with newlines and have no trailing newline, matching the split in
			// initCookie.
			if (i != (list.size() - 1))
				localBuffer.append("\n");
		}

		// An empty cookie store saves nothing, so the cookies saved earlier stay in place.
		if (!localBuffer.toString().equals("")) {
			RuntimeContext.getSystemDatabase().save("cookies", localBuffer.toString(), "$cookies");
		}
	}
}
