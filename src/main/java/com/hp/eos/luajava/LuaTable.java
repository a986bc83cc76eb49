package com.hp.eos.luajava;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a LuaTableCompatible object shows to Lua besides its methods: map holds the named fields
 * (obj.key, obj["os.name"]), list the array part (obj[1] .. obj[#obj]).
 */
public class LuaTable {
	public final Map<String, Object> map = new HashMap<String, Object>();
	public final List<Object> list = new ArrayList<Object>();
}
