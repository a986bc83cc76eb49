/*
 * Implements BaseService with JSONUtil for JSON conversion, the RuntimeContext system database for
 * load and save, and commons-codec for MD5. Failures are logged or turned into null rather than
 * thrown, except in dump.
 */
package com.hp.eos.android.service;

import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.utils.JSONUtil;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BaseServiceImpl implements BaseService {
	private String TAG = getClass().getName();

	@Override
	public Object tojson(String str) {
		// Logs before the null check, so a null input logs "json string:null" and then returns
		// null.
		Log.d(TAG,"json string:"+str);
		if(str == null) return null;
		// Line breaks are stripped before parsing. Input that is neither an object nor an array,
		// or that fails to parse, comes back as this stripped string: "abc" returns "abc", and
		// "{bad" returns "{bad" after the error is logged.
		str = str.replace("\r", "").replace("\n", "");
		Object retval = null;
		if(str.startsWith("{")){
			try{
				JSONObject jsonobj = new JSONObject(str);
				retval = JSONUtil.toJavaObject(jsonobj);
			}catch(JSONException e){
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
		}
		if(str.startsWith("[")){
			try{
				JSONArray jsonarray = new JSONArray(str);
				retval = JSONUtil.toJavaObject(jsonarray);
			}catch(JSONException e){
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
		}
		if(retval == null){
			retval = str;
		}
		
		return retval;
	}
	
	@Override
	public String tostring(Object obj) {
		// A JSONException is logged and yields null.
		String retval = null;
		try{
			retval = JSONUtil.fromJavaObject(obj).toString();
		}catch(JSONException e){
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
		return retval;
	}

	@Override
	public String unzip(String str, String str1, boolean indexfirst) {
		return null;
	}

	@Override
	public Object load(String key, String appid) {
		return RuntimeContext.getSystemDatabase().load(key, appid);
	}

	@Override
	public void save(String key, Object value, String appid) {
		RuntimeContext.getSystemDatabase().save(key, value, appid);
	}
	
	@Override
	public void save(String key, Object value, String name, Double hour) {
		RuntimeContext.getSystemDatabase().save(key, value, name, hour);
	}

	@Override
	public String md5String(String content) {
		// The result is the 32-character lowercase hex form of the 16-byte digest.
		return new String(Hex.encodeHex(DigestUtils.md5(content)));
	}

	@Override
	public String fileMd5(String filename) {
		// The whole file is read into memory before hashing. Any exception, including a missing
		// file, returns null, and closeQuietly in finally also covers paths where close was never
		// reached.
		File fl = new File(filename);
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(fl);
			String sign = new String(Hex.encodeHex(DigestUtils.md5(IOUtils.toByteArray(fin))));
			fin.close();
			return sign;
		} catch (Exception e) {
			return null;
		} finally {
			IOUtils.closeQuietly(fin);
		}
	}

	/**
	 * Logs the object's toString and returns the same text.
	 */
	public String dump(Object obj) {
		Log.d(TAG,obj.toString());
		return obj.toString();
	}
}
