package com.hp.eos.android.event;

import java.util.Map;

/**
 * App callbacks, implemented by global functions of the app's Lua state. The skin functions return
 * a table with the keys "scale", "scale.font" and "scale.original".
 */
public interface AppLifecycle {

    Map<Object, Object> _skin_spec();

    Map<Object, Object> skin_spec();

    /**
     * Called once, the first time the app is loaded after it was installed.
     */
    void onInstalled() throws LuaErrorException;

    /**
     * Called after the app was replaced by another version; patchFrom is the version it replaced.
     */
    void onPatched(String patchFrom) throws LuaErrorException;
}
