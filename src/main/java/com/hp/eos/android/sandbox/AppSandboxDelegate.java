package com.hp.eos.android.sandbox;

import com.hp.eos.luajava.LuaFunction;

/**
 * What an app sandbox offers to the app's scripts (the "sandbox" global).
 */
public interface AppSandboxDelegate {

    /**
     * The scope under which the app's values are kept.
     */
    String getScopeId();

    String getAppId();

    String getAppVersion();

    /**
     * Runs a Lua chunk in the app's state.
     */
    int eval(String script);

    /**
     * Calls the global Lua function func in a coroutine with callback first, then the items of
     * arguments when it is a list. Returns false when there is no such function.
     */
    boolean call(String func, Object arguments, LuaFunction callback);

    /**
     * The absolute path of an app://, data:// or relative path, query kept; null when it does not
     * resolve.
     */
    String _LUA_resolveFile(String path);

    GlobalSandbox getGlobalSandbox();

    String getAppPath();

    String getLoadModel();

    float getScale();

    float getFontScale();
}
