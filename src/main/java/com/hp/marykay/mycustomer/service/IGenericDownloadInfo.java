package com.hp.marykay.mycustomer.service;

import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaFunctionWatcher;

/**
 * Watchers that Lua adds to one download entry.
 */
public interface IGenericDownloadInfo {

	/**
	 * @param func called with (info, progress) on every progress change; progress is in thousandths
	 */
	public LuaFunctionWatcher addProgressWatcher(LuaFunction func);

	/**
	 * @param func called with (info, status) on every status change
	 */
	public LuaFunctionWatcher addStatusWatcher(LuaFunction func);
}
