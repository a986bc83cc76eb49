package com.hp.eos.luajava;

/**
 * Told the state of the Lua call that is using the object; null once the call is over.
 */
public interface LuaTableCompatibleState {
	void setCurrentState(LuaState state);
}
