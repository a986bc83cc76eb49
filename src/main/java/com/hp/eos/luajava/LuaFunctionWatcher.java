/*
 * Holds a LuaFunction and releases its reference when clear or __gc is called.
 */
package com.hp.eos.luajava;

public class LuaFunctionWatcher implements LuaTableCompatibleGC {
    private final LuaFunction func;

    public LuaFunctionWatcher(LuaFunction func) {
        this.func = func;
    }

    public void clear() {
        if (func != null) {
            func.unref();
        }
    }

    @Override
    public void __gc() {
        clear();
    }
}
