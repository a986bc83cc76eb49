package com.hp.eos.luajava;

/**
 * Java code callable from Lua as a function. The call's arguments are at 1..L.getTop(); the
 * result is the number of values pushed onto L.
 */
public interface LuaJavaClosure {
	int closeure(LuaState L);
}
