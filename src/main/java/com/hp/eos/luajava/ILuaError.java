package com.hp.eos.luajava;

import com.hp.eos.android.event.LuaErrorException;

/**
 * The error tracer of the "framework" app: its global Lua function traceException.
 */
public interface ILuaError {
	void traceException(String appId, String errorInfo) throws LuaErrorException;
}
