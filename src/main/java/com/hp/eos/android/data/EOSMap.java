/*
 * A string-keyed map wrapper that holds nested EOSMap and EOSList values, creates them on demand,
 * and flattens back into plain Java maps or JSON. Unlike EOSList, it stores null values.
 */
package com.hp.eos.android.data;

import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EOSMap extends AbstractLuaTableCompatible {

	protected final String TAG = getClass().getSimpleName();

	private Map<String, Object> map = new HashMap<String, Object>(2);

	public EOSMap() {
	}

	/**
	 * Get-or-create: a missing key, or one holding anything but an EOSMap, gets a new empty
	 * EOSMap, so an existing value of another type is overwritten.
	 */
	public EOSMap getMap(String id) {
		Object xobj = map.get(id);
		if (xobj == null || !(xobj instanceof EOSMap)) {
			xobj = new EOSMap();
			map.put(id, xobj);
		}
		return (EOSMap) xobj;
	}

	/**
	 * Same get-or-create rule as getMap, for EOSList.
	 */
	public EOSList getList(String id) {
		Object xobj = map.get(id);
		if (xobj == null || !(xobj instanceof EOSList)) {
			xobj = new EOSList();
			map.put(id, xobj);
		}
		return (EOSList) xobj;
	}

	public boolean put(String id, Object obj) {
		map.put(id, obj);
		return true;
	}

	public boolean put_value(String id, Object obj) {
		return this.put(id, obj);
	}

	public boolean remove(String id) {
		map.remove(id);
		return true;
	}

	public Object get(String id) {
		return map.get(id);
	}

	public boolean clear() {
		map.clear();
		return true;
	}

	/**
	 * keys and values return fresh EOSList snapshots; nested values are shared, not copied.
	 */
	public EOSList keys() {
		EOSList retList = new EOSList(new ArrayList<Object>(map.keySet()));
		return retList;
	}

	public EOSList values() {
		EOSList retList = new EOSList(new ArrayList<Object>(map.values()));
		return retList;
	}

	public String tostring() {
		JSONObject json = new JSONObject(this.totable());
		return json.toString();
	}

	@Deprecated
	public Map<String, Object> tolua() {
		return this.totable();
	}

	public Map<String, Object> totable() {
		Map<String, Object> retMap = new HashMap<String, Object>(map.size());
		// Nested wrappers go through tolua, which delegates to totable, so the whole tree becomes
		// plain HashMaps and ArrayLists.
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String key = entry.getKey();
			Object val = entry.getValue();
			if (val instanceof EOSList) {
				retMap.put(key, ((EOSList) val).tolua());
			} else if (val instanceof EOSMap) {
				retMap.put(key, ((EOSMap) val).tolua());
			} else {
				retMap.put(key, val);
			}
		}
		return retMap;
	}
}
