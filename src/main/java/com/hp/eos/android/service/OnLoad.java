package com.hp.eos.android.service;

/**
 * Called by ESRegistry once after a service is built and has been given the current LuaState.
 */
public interface OnLoad {

	void onLoad();
}
