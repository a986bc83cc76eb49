/*
 * Sends blocking HTTP GET and POST requests through the shared HttpService and reports the outcome
 * either as a JSON string or through a callback map, and also offers URL encoding and decoding and
 * hands deferred posts to the upload queue. Both curl variants follow the same path: check
 * connectivity, turn the headers argument into name/value pairs, send the request, then read the
 * status line, body and every response header into the result.
 */
package com.hp.eos.android.service;

import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.utils.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.net.URLCodec;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

class NetworkServiceImpl implements NetworkService {

	/**
	 * Returned by the string curl whenever no full result exists: no connection, an unsupported
	 * method, a null response or status line, or a failure while reading the response.
	 */
	private final String STATUS_ERROR = "{\"status\":0}";
	private String TAG = getClass().getSimpleName();

	@Override
	public boolean asyncPost(String route, String value, String postId) {
		// The post is queued through the shared upload service rather than sent now.
		return UploadService.uploadService.asyncPostRoute(route, value, postId);
	}

	@Override
	public String curl(String method, Object headersObj, String url, String value) {
		// This only warns; the request still runs on the calling thread and blocks it until the
		// response is read.
		if (RuntimeContext.isMainThread()) {
			Log.w(TAG, "curl should not be invoked from main thread.");
		}
        String result = null;
		HttpService httpService = HttpService.httpService;
		if (!httpService.isConnected()) {
			return STATUS_ERROR;
		}
		List<NameValuePair> headers = null;
		// Headers may arrive as JSON object text or as a Map, and any other type yields an empty
		// list rather than null. For example, {"Accept":"text/plain"} becomes one pair,
		// Accept=text/plain.
		if (headersObj != null) {
			headers = new ArrayList<NameValuePair>();

			Map<String, Object> line = null;
			if (headersObj instanceof String) {
				line = JSONUtil.toHashMap(headersObj.toString());
			} else if (headersObj instanceof Map) {
				line = (Map)headersObj;
			}
			if (line != null) {
				Iterator<Map.Entry<String, Object>> iterator = line.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Object> entry = iterator.next();
					headers.add(new BasicNameValuePair(entry.getKey(), entry.getValue().toString()));
				}
			}
		}
		HttpResponse response = null;
		// Methods match case-insensitively, so "get" works, and any method other than GET or POST
		// returns STATUS_ERROR without sending anything.
		if ("GET".equalsIgnoreCase(method)) {
			response = httpService.get(url, null, headers);
		} else if ("POST".equalsIgnoreCase(method)) {
			HttpEntity bodyEntity = null;
			// A null body becomes an empty entity, so a POST always carries a body; the bytes use
			// the platform default charset.
			if (value == null) {
				bodyEntity = new ByteArrayEntity("".getBytes());
			} else {
				bodyEntity = new ByteArrayEntity(value.getBytes());
			}
			response = httpService.post(url, bodyEntity, null, headers);
		} else {
			return STATUS_ERROR;
		}
		if (response == null) {
			return STATUS_ERROR;
		}
		StatusLine status = response.getStatusLine();
		if (status == null) {
			return STATUS_ERROR;
		}
		try {
			// The result has the shape {"status":200,"message":"OK","body":"...","headers":{...}},
			// and "body" is left out when the response has no entity.
			JSONObject reps = new JSONObject();
			reps.put("status", status.getStatusCode());
			reps.put("message", status.getReasonPhrase());
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				reps.put("body", EntityUtils.toString(entity));
			}
			JSONObject reps_headers = new JSONObject();
			reps.put("headers", reps_headers);
			for (Header header : response.getAllHeaders()) {
				// When a header name repeats, the later value replaces the earlier one.
				reps_headers.putOpt(header.getName(), header.getValue());
			}
			result = reps.toString();
			// The check keeps the string formatting from running unless debug logging is enabled
			// for this tag.
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "curl => " + String.format(
						"curl [%s] %s : %s", method, url, value) + "\n" + result);
			}
		} catch (Exception e) {
			Log.w(TAG, "Unable to retrieve information from response.", e);
			return STATUS_ERROR;
		}
		return result;
	}

	@Override
	public String download(String url, String path) {
		return null;
	}

	@Override
	public String urlencode(String value) {
        // If encoding fails, null is returned. For example, "a b&c" encodes to "a+b%26c".
        String result = null;
		try {
			URLCodec codec = new URLCodec();
			result = codec.encode(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public String urldecode(String value) {
		// If decoding fails, the input comes back unchanged rather than null, so "a+b%26c" decodes
		// to "a b&c" and undecodable text passes through as is.
		try {
			URLCodec codec = new URLCodec();
			value = codec.decode(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	@Override
    public void curl(String method, String headersObj, String url, String value, HttpCallBack callBack) {
        Map<String,Object> reps = new HashMap<String,Object>();
		if (RuntimeContext.isMainThread()) {
			Log.w(TAG, "curl should not be invoked from main thread.");
		}
		HttpService httpService = HttpService.httpService;
		if (!httpService.isConnected()) {
			reps.put("responseCode", "-1");
            reps.put("error", "network is not connected");
            callBack.onfail(reps);
			return ;
		}
		List<NameValuePair> headers = null;
		if (headersObj != null) {
			headers = new ArrayList<NameValuePair>();

			Map<String, Object> line = null;
			// Here the header argument is always parsed as JSON text, with no Map branch.
			line = JSONUtil.toHashMap(headersObj.toString());

			Iterator<Map.Entry<String, Object>> iterator = line.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Object> entry = iterator.next();
				headers.add(new BasicNameValuePair(entry.getKey(), entry.getValue().toString()));
			}
		}
		HttpResponse response = null;
		if ("GET".equalsIgnoreCase(method)) {
			response = httpService.get(url, null, headers);
		} else if ("POST".equalsIgnoreCase(method)) {
			HttpEntity bodyEntity = null;
			if (value == null) {
				bodyEntity = new ByteArrayEntity("".getBytes());
			} else {
				bodyEntity = new ByteArrayEntity(value.getBytes());
			}
			response = httpService.post(url, bodyEntity, null, headers);
		} else {
			// Any method other than GET or POST, such as "PUT", is sent as a POST with the body.
			HttpEntity bodyEntity = null;
			if (value == null) {
				bodyEntity = new ByteArrayEntity("".getBytes());
			} else {
				bodyEntity = new ByteArrayEntity(value.getBytes());
			}
			response = httpService.post(url, bodyEntity, null, headers);
		}
		// A null response or status line is reported with the same message as a missing
		// connection, so callers cannot tell these cases apart.
		if (response == null) {
            reps.put("responseCode", "-1");
            reps.put("error", "network is not connected");
            callBack.onfail(reps);
			return ;
		}
		StatusLine status = response.getStatusLine();
		if (status == null) {
			reps.put("responseCode", "-1");
            reps.put("error", "network is not connected");
            callBack.onfail(reps);
			return ;
		}
		try {
			reps.put("responseCode", status.getStatusCode());
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				reps.put("body", EntityUtils.toString(entity));
			}
			Map<String,String> reps_headers = new HashMap<String,String>();
			reps.put("headers", reps_headers);
			for (Header header : response.getAllHeaders()) {
				reps_headers.put(header.getName(), header.getValue());
			}
		} catch (Exception e) {
			Log.w(TAG, "Unable to retrieve information from response.", e);
            // A read error is stored under "error", and onfail is called with whatever
            // was filled in before the error.
            reps.put("error",e.getMessage());
            callBack.onfail(reps);
			return ;
		}
        // onsuccess runs for any status line, including 4xx and 5xx, so callers must check
        // responseCode themselves.
        callBack.onsuccess(reps);
	}
}
