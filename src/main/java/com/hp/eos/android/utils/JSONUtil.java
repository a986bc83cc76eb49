/*
 * Converts in both directions between org.json values and plain Java collections. toJavaObject and
 * fromJavaObject dispatch on type and recurse through the list and map converters, so nested
 * arrays and objects become nested Lists and HashMaps, or back again; all other values pass
 * through unchanged.
 */
package com.hp.eos.android.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	
	private static String TAG = JSONUtil.class.getName();
	
	private JSONUtil() {
	}
	
	@SuppressWarnings("unchecked")
	public static List<Object> toArrayList(JSONArray jsonArray) {
		int count = jsonArray.length();
		
		ArrayList arrayList = new ArrayList(count);
		
		for (int i = 0; i < count; ++i) {
			// opt returns the raw element, so JSONObject.NULL entries stay as that sentinel rather
			// than becoming Java null.
			Object obj = jsonArray.opt(i);
			arrayList.add(toJavaObject(obj));
		}
		
		return arrayList;
	}
	
	@SuppressWarnings("unchecked")
	public static Map<String, Object> toHashMap(JSONObject jsonObject) {
		HashMap map = new HashMap();
		
		Iterator iter = jsonObject.keys();
		
		while (iter.hasNext()) {
			String key = (String) iter.next();
			Object obj = jsonObject.opt(key);
			map.put(key, toJavaObject(obj));
		}
		
		return map;
	}
	
	public static List<Object> toArrayList(String jsonArray) {
		List<Object> arrayList = null;
		
		// Null or empty text gives null, while text that fails to parse gives an empty list, so
		// callers can tell the two apart.
		if (StringUtils.isEmpty(jsonArray) == true) {
			arrayList = null;
		}
		else {
			try {
				JSONArray array = new JSONArray(jsonArray);
				arrayList = toArrayList(array);
			}
			catch (JSONException e) {
				Log.w(TAG, e.getLocalizedMessage(), e);
				arrayList = new ArrayList<Object>();
			}
		}
		
		return arrayList;
	}
	
	public static Map<String, Object> toHashMap(String jsonObject) {
		Map<String, Object> map = null;
		
		// Same contract as the list version: null for empty input, an empty map after a parse
		// error.
		if (StringUtils.isEmpty(jsonObject) == true) {
			map = null;
		}
		else {
			try {
				JSONObject obj = new JSONObject(jsonObject);
				map = toHashMap(obj);
			}
			catch (JSONException e) {
				Log.w(TAG, e.getLocalizedMessage(), e);
				map = new HashMap<String, Object>();
			}
		}
		
		return map;
	}
	
	@SuppressWarnings("unchecked")
	public static Object toJavaObject(Object obj) {
		Object rtn = obj;
		if (obj instanceof JSONArray) {
			rtn = toArrayList((JSONArray) obj);
		}
		else if (obj instanceof JSONObject) {
			rtn = toHashMap((JSONObject) obj);
		}
		
		return rtn;
	}
	
	public static JSONObject fromJavaMap(Map<?, ?> map) throws JSONException {
		JSONObject obj = new JSONObject();
		
		Object value = null;
		
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			value = entry.getValue();
			value = fromJavaObject(value);
			// Keys become their toString form; putOpt leaves out entries whose value is null.
			obj.putOpt(entry.getKey().toString(), value);
		}
		
		return obj;
	}
	
	public static JSONArray fromJavaList(List<?> list) throws JSONException {
		JSONArray array = new JSONArray();
		
		Object value = null;
		for (Object item : list) {
			value = item;
			value = fromJavaObject(value);
			array.put(value);
		}
		
		return array;
	}
	
	public static Object fromJavaObject(Object obj) throws JSONException {
		Object rtn = obj;
		// Only Map and List are converted; arrays and other types are returned as they are for
		// JSONObject or JSONArray to handle.
		if (obj instanceof Map<?, ?>) {
			rtn = fromJavaMap((Map<?, ?>) obj);
		}
		else if (obj instanceof List<?>) {
			rtn = fromJavaList((List<?>) obj);
		}
		
		return rtn;
	}
	
}
