package com.hp.eos.luajava;

/**
 * Answers obj[key] for Lua. Returning IGNORE_VALUE means "not mine": Lua then looks at the
 * object's table and methods.
 */
public interface LuaTableCompatibleIndex {
	Object IGNORE_VALUE = new Object();

	Object index(Object key);
}
