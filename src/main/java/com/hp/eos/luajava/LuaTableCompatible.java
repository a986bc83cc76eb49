package com.hp.eos.luajava;

/**
 * A Java object whose fields Lua reads as a table. It is asked again on every read, so the table
 * may be a fresh snapshot each time.
 */
public interface LuaTableCompatible {
	LuaTable toLuaTable();
}
