package com.hp.eos.luajava;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * A Lua function calling a static entry of LuaJavaAPI or LuaAndroidAPI: a global function, a
 * metamethod of Java objects, or (method != null) a method of a Java object. The Lua arguments
 * make the entry's stack frame and the values it pushes are the results.
 */
final class LuaBridge extends VarArgFunction {
	/** The entries Lua reaches as global functions of the same names. */
	static final String[] GLOBALS = { "setInterval", "clearInterval", "async", "jsonEncode", "jsonDecode",
			"registryGetService", "space", "alert", "confirm", "animation", "busy", "LuaError" };

	private final LuaRoot root;
	private final String entry;
	private final String method;

	LuaBridge(LuaRoot root, String entry, String method) {
		this.root = root;
		this.entry = entry;
		this.method = method;
	}

	@Override
	public Varargs invoke(Varargs args) {
		LuaHandle h = root.current();
		Varargs results;
		LuaLock.Saved saved = root.lock.enter();
		try {
			results = call(h, args);
		} finally {
			root.lock.exit(saved);
		}
		// null: the call suspends the coroutine; the values of the resume that wakes it are the
		// call's results.
		return results != null ? results : root.globals.yield(LuaValue.NONE);
	}

	private Varargs call(LuaHandle h, Varargs args) {
		if ("__index".equals(entry)) {
			return index(h, args.arg1(), args.arg(2), args);
		} else if ("__newindex".equals(entry)) {
			newindex(h, args.arg1(), args.arg(2), args);
			return LuaValue.NONE;
		} else if ("__len".equals(entry)) {
			Object o = args.arg1().touserdata();
			if (!(o instanceof LuaTableCompatible)) {
				throw new LuaError("attempt to get length of a userdata value");
			}
			LuaTable t = ((LuaTableCompatible) o).toLuaTable();
			return LuaValue.valueOf(t == null ? 0 : t.list.size());
		}

		int savedBase = h.openFrame(entry != null && entry.equals("__call") ? args.subargs(2) : args);
		try {
			int n;
			boolean suspend = false;
			if (method != null) {
				n = LuaJavaAPI.invoke(h.id, root.toJava(args.arg1()), method);
				suspend = n == 0 && h.canYield();
			} else if (entry.equals("__call")) {
				// Only a LuaJavaClosure is callable; its frame holds the arguments alone.
				Object o = args.arg1().touserdata();
				if (!(o instanceof LuaJavaClosure)) {
					throw new LuaError("attempt to call a userdata value");
				}
				n = LuaJavaAPI.invoke(h.id, o, entry);
			} else if (entry.equals("alert") || entry.equals("confirm")) {
				int coroutine = h.canYield() ? 1 : 0;
				n = entry.equals("alert") ? LuaAndroidAPI.alert(h.id, coroutine) : LuaAndroidAPI.confirm(h.id, coroutine);
				suspend = n == 0 && coroutine != 0;
			} else {
				n = global(h.id);
			}
			return suspend ? null : h.pop(n);
		} finally {
			h.closeFrame(savedBase);
		}
	}

	private int global(long id) {
		if (entry.equals("setInterval")) {
			return LuaJavaAPI.setInterval(id);
		} else if (entry.equals("clearInterval")) {
			return LuaJavaAPI.clearInterval(id);
		} else if (entry.equals("async")) {
			return LuaJavaAPI.async(id);
		} else if (entry.equals("jsonEncode")) {
			return LuaJavaAPI.jsonEncode(id);
		} else if (entry.equals("jsonDecode")) {
			return LuaJavaAPI.jsonDecode(id);
		} else if (entry.equals("registryGetService")) {
			return LuaAndroidAPI.registryGetService(id);
		} else if (entry.equals("space")) {
			return LuaAndroidAPI.space(id);
		} else if (entry.equals("animation")) {
			return LuaAndroidAPI.animation(id);
		} else if (entry.equals("busy")) {
			return LuaAndroidAPI.busy(id);
		}
		return LuaAndroidAPI.LuaError(id);
	}

	/**
	 * obj[key]: what LuaJavaAPI.index answers, else what Lua stored in the object, else the
	 * object's LuaTable (map by name, list by 1..n), else for the name of a public method the
	 * function calling it, else nil.
	 */
	private Varargs index(LuaHandle h, LuaValue userdata, LuaValue key, Varargs args) {
		Object o = userdata.touserdata();
		if (o instanceof LuaTableCompatibleIndex) {
			int savedBase = h.openFrame(args);
			try {
				LuaTableCompatibleIndex obj = (LuaTableCompatibleIndex) o;
				int n = key.type() == LuaValue.TNUMBER ? LuaJavaAPI.index(h.id, obj, key.todouble())
						: LuaJavaAPI.index(h.id, obj, root.toJava(key));
				if (n > 0) {
					return h.pop(n);
				}
			} finally {
				h.closeFrame(savedBase);
			}
		}
		org.luaj.vm2.LuaTable fields = ((LuaRoot.JavaObject) userdata).fields;
		if (fields != null && !fields.rawget(key).isnil()) {
			return fields.rawget(key);
		}
		if (o instanceof LuaTableCompatible) {
			LuaTable t = ((LuaTableCompatible) o).toLuaTable();
			if (t != null) {
				if (key.type() == LuaValue.TNUMBER) {
					int i = key.toint();
					if (i == key.todouble() && i >= 1 && i <= t.list.size()) {
						return root.toLua(t.list.get(i - 1));
					}
				} else if (t.map.containsKey(key.tojstring())) {
					return root.toLua(t.map.get(key.tojstring()));
				}
			}
		}
		return key.type() == LuaValue.TSTRING && hasMethod(o, key.tojstring()) ? root.method(key.tojstring()) : LuaValue.NIL;
	}

	/** True when the object has a public method of a name LuaJavaAPI.invoke tries for this one. */
	private static boolean hasMethod(Object o, String name) {
		StringBuilder camel = new StringBuilder(name);
		int idx = 0;
		while ((idx = camel.indexOf("_", idx)) > 0 && camel.length() > idx + 1) {
			camel.replace(idx, idx + 2, camel.substring(idx + 1, idx + 2).toUpperCase(Locale.US));
		}
		for (Method m : o.getClass().getMethods()) {
			String n = m.getName();
			if (n.equals(name) || n.equals("_LUA_" + name) || n.equals("_COROUTINE_" + name) || n.equals(camel.toString())
					|| n.equals("_LUA_" + camel)) {
				return true;
			}
		}
		return false;
	}

	/** obj[key] = value: LuaJavaAPI.newindex, and what the object does not take is kept in Lua. */
	private void newindex(LuaHandle h, LuaValue userdata, LuaValue key, Varargs args) {
		Object o = userdata.touserdata();
		if (o instanceof LuaTableCompatibleNewIndex) {
			int savedBase = h.openFrame(args);
			try {
				LuaTableCompatibleNewIndex obj = (LuaTableCompatibleNewIndex) o;
				int n = key.type() == LuaValue.TNUMBER ? LuaJavaAPI.newindex(h.id, obj, key.todouble())
						: LuaJavaAPI.newindex(h.id, obj, root.toJava(key));
				if (n > 0) {
					return;
				}
			} finally {
				h.closeFrame(savedBase);
			}
		}
		LuaRoot.JavaObject object = (LuaRoot.JavaObject) userdata;
		if (object.fields == null) {
			object.fields = new org.luaj.vm2.LuaTable();
		}
		object.fields.rawset(key, args.arg(3));
	}
}
