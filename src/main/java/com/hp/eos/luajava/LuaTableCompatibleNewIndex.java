package com.hp.eos.luajava;

/**
 * Takes obj[key] = value from Lua. Returns true when the object handled the assignment.
 */
public interface LuaTableCompatibleNewIndex {
	boolean newindex(Object key, Object value);
}
