package com.hp.eos.android.sandbox;

import com.hp.eos.android.data.EOSList;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;

/**
 * A scope of values shared with Lua. Lua reads the entries as fields of the sandbox.
 */
public abstract class DefaultSandbox extends EOSMap implements LuaTableCompatible {

    /**
     * The app this sandbox belongs to; null for the global sandbox.
     */
    public abstract AppSandbox getAppSandbox();

    /**
     * The folder the sandbox keeps its data in.
     */
    public abstract String getDataPath();

    /**
     * A snapshot of the entries. Nested maps and lists go in as they are.
     */
    @Override
    public LuaTable toLuaTable() {
        LuaTable table = new LuaTable();
        EOSList keys = keys();
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            table.map.put(key, get(key));
        }
        return table;
    }

    /**
     * Drops every entry.
     */
    public void destroy() {
        clear();
    }
}
