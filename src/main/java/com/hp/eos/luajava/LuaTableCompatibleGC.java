package com.hp.eos.luajava;

/**
 * Called through LuaJavaAPI.gc once Lua holds the object no more.
 */
public interface LuaTableCompatibleGC {
	void __gc();
}
