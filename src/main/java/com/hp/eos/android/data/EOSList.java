/*
 * A list wrapper that nests with EOSMap, converts to a LuaTable, flattens back into plain Java
 * lists and maps, or serializes as JSON.
 */
package com.hp.eos.android.data;

import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class EOSList implements LuaTableCompatible {

	private List<Object> list;

	public EOSList() {
		this.list = new ArrayList<Object>(2);
	}

	/**
	 * Copies the argument's elements into a new list, so later changes to the argument do not show
	 * here.
	 */
	public EOSList(List<Object> list) {
		super();
		this.list = new ArrayList<Object>(2);
		this.list.addAll(list);
	}

	@Override
	public LuaTable toLuaTable() {
		LuaTable table = new LuaTable();
		// Only the top level is copied; nested EOSList or EOSMap elements go into the table
		// unchanged.
		table.list.addAll(this.list);
		return table;
	}

	public EOSMap addMap() {
		EOSMap map = new EOSMap();
		list.add(map);
		return map;
	}

	public EOSList addList() {
		EOSList list = new EOSList();
		this.list.add(list);
		return list;
	}

	/**
	 * Null is rejected and reported as false instead of being stored.
	 */
	public boolean add(Object obj) {
		boolean success = false;
		if (obj != null) {
			list.add(obj);
			success = true;
		}
		return success;
	}

	public boolean remove(Object obj) {
		return list.remove(obj);
	}

	/**
	 * An index outside 0..size-1 returns null instead of throwing; get follows the same rule.
	 */
	public Object removeAt(int index) {
		Object obj = null;
		if (index >= 0 && index < list.size()) {
			obj = list.remove(index);
		}
		return obj;
	}

	public Object get(int index) {
		Object obj = null;
		if (index >= 0 && index < list.size()) {
			obj = list.get(index);
		}
		return obj;
	}

	public boolean clear() {
		list.clear();
		return true;
	}

	public int size() {
		return list.size();
	}

	public String tostring() {
		// totable flattens nested wrappers first so that JSONArray sees plain lists and maps.
		JSONArray jarray = new JSONArray(this.tolua());
		return jarray.toString();
	}

	@Deprecated
	public List<Object> tolua() {
		return this.totable();
	}

	public List<Object> totable() {
		List<Object> retObj = new ArrayList<Object>(list.size());
		for (Object obj : list) {
			if (obj instanceof EOSList) {
				retObj.add(((EOSList) obj).totable());
			} else if (obj instanceof EOSMap) {
				retObj.add(((EOSMap) obj).totable());
			} else {
				retObj.add(obj);
			}
		}
		return retObj;
	}

}
