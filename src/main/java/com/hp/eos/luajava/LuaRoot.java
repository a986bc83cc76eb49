package com.hp.eos.luajava;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.ResourceFinder;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseIoLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One Lua VM: its globals, registry, lock and reference count, and the conversion of values
 * between Java and Lua. Everything here except the reference count is used under the lock.
 */
final class LuaRoot {
	/** Every live handle by the number a {@code long luaState} carries; 0 is never given out. */
	static final Map<Long, LuaHandle> HANDLES = new ConcurrentHashMap<Long, LuaHandle>();
	private static final AtomicLong LAST_ID = new AtomicLong();

	private static final String ASSETS = "/android_assets/";

	final Globals globals;
	/** registry[1] is the main thread, registry[2] the globals, refs start at 3. */
	final org.luaj.vm2.LuaTable registry = new org.luaj.vm2.LuaTable();
	final LuaLock lock = new LuaLock();
	final LuaHandle main;

	private final AtomicInteger refCount = new AtomicInteger();
	private volatile boolean closed;
	private int nextRef = 3;
	private final ArrayDeque<Integer> freeRefs = new ArrayDeque<Integer>();

	/** The metatable of every Java object pushed to Lua, and the functions calling its methods. */
	private final org.luaj.vm2.LuaTable objectMeta = new org.luaj.vm2.LuaTable();
	private final Map<String, LuaValue> methods = new HashMap<String, LuaValue>();

	/** One userdata per Java object while Lua holds it, so collection means "Lua holds it no more". */
	private final Map<Object, Wrapper> wrappers = new IdentityHashMap<Object, Wrapper>();
	private final ReferenceQueue<JavaObject> collected = new ReferenceQueue<JavaObject>();

	/** A Java object in Lua. fields keeps what Lua stored in it that the object did not take. */
	static final class JavaObject extends LuaUserdata {
		org.luaj.vm2.LuaTable fields;

		JavaObject(Object object, LuaValue metatable) {
			super(object, metatable);
		}
	}

	private static final class Wrapper extends WeakReference<JavaObject> {
		final Object object;

		Wrapper(JavaObject userdata, Object object, ReferenceQueue<JavaObject> queue) {
			super(userdata, queue);
			this.object = object;
		}
	}

	LuaRoot() {
		globals = newGlobals();
		registry.rawset(1, globals.running);
		registry.rawset(2, globals);
		main = newHandle(false);

		for (String name : new String[] { "__index", "__newindex", "__call", "__len" }) {
			objectMeta.rawset(name, new LuaBridge(this, name, null));
		}
		for (String name : LuaBridge.GLOBALS) {
			globals.rawset(name, new LuaBridge(this, name, null));
		}
	}

	/**
	 * The standard libraries of Lua 5.2 but debug; files (require, dofile, loadfile) are read
	 * through LuaAndroidAPI, /android_assets/... from the assets.
	 */
	static Globals newGlobals() {
		Globals g = new Globals();
		g.load(new JseBaseLib());
		g.load(new PackageLib());
		g.load(new Bit32Lib());
		g.load(new TableLib());
		g.load(new StringLib());
		g.load(new CoroutineLib());
		g.load(new JseMathLib());
		g.load(new JseIoLib());
		g.load(new JseOsLib());
		LoadState.install(g);
		LuaC.install(g);
		g.finder = new ResourceFinder() {
			@Override
			public InputStream findResource(String filename) {
				byte[] data = filename.startsWith(ASSETS) ? LuaAndroidAPI.loadAsset(filename.substring(ASSETS.length()))
						: LuaAndroidAPI.loadFile(filename);
				return data == null ? null : new ByteArrayInputStream(data);
			}
		};
		return g;
	}

	LuaHandle newHandle(boolean coroutine) {
		LuaHandle h = new LuaHandle(LAST_ID.incrementAndGet(), this, coroutine);
		HANDLES.put(h.id, h);
		return h;
	}

	void unbind(LuaHandle h) {
		if (h != main) {
			HANDLES.remove(h.id);
		}
	}

	/** The handle a call from Lua runs on: the innermost one this thread runs, else the main one. */
	LuaHandle current() {
		LuaHandle h = LuaHandle.running();
		return (h != null && h.root == this) ? h : main;
	}

	void incrRef() {
		refCount.incrementAndGet();
	}

	/** At 0 the VM is closed: its handles are dropped and the views on it are no longer valid. */
	void decrRef() {
		if (refCount.decrementAndGet() == 0) {
			closed = true;
			for (Iterator<LuaHandle> it = HANDLES.values().iterator(); it.hasNext();) {
				if (it.next().root == this) {
					it.remove();
				}
			}
		}
	}

	boolean isClosed() {
		return closed;
	}

	/** luaL_ref on the registry: -1 for nil. */
	int ref(LuaValue v) {
		if (v.isnil()) {
			return -1;
		}
		Integer free = freeRefs.poll();
		int ref = free != null ? free : nextRef++;
		registry.rawset(ref, v);
		return ref;
	}

	void unref(int ref) {
		if (ref > 2 && !registry.rawget(ref).isnil()) {
			registry.rawset(ref, LuaValue.NIL);
			freeRefs.push(ref);
		}
	}

	LuaValue toLua(Object o) {
		if (o == null) {
			return LuaValue.NIL;
		} else if (o instanceof LuaValue) {
			return (LuaValue) o;
		} else if (o instanceof Boolean) {
			return LuaValue.valueOf((Boolean) o);
		} else if (o instanceof Number) {
			return LuaValue.valueOf(((Number) o).doubleValue());
		} else if (o instanceof String) {
			return LuaValue.valueOf((String) o);
		} else if (o instanceof byte[]) {
			return LuaValue.valueOf((byte[]) o);
		} else if (o instanceof LuaFunction) {
			LuaFunction f = (LuaFunction) o;
			return f.ref < 0 ? LuaValue.NIL : f.state.h.root.registry.rawget(f.ref);
		} else if (o instanceof Map) {
			org.luaj.vm2.LuaTable t = new org.luaj.vm2.LuaTable();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (e.getKey() != null) {
					t.rawset(toLua(e.getKey()), toLua(e.getValue()));
				}
			}
			return t;
		} else if (o instanceof List) {
			org.luaj.vm2.LuaTable t = new org.luaj.vm2.LuaTable();
			int i = 1;
			for (Object item : (List<?>) o) {
				t.rawset(i++, toLua(item));
			}
			return t;
		} else if (o instanceof ILuaReference) {
			return referenced((ILuaReference) o);
		}
		return wrap(o);
	}

	/** Numbers come as Double, functions as a new LuaFunction, tables as a List (1..n) or a Map. */
	Object toJava(LuaValue v) {
		return toJava(v, new IdentityHashMap<LuaValue, Object>());
	}

	/** seen: the tables converted so far, so that a table met again gives the same Java object. */
	private Object toJava(LuaValue v, Map<LuaValue, Object> seen) {
		switch (v.type()) {
		case LuaValue.TNONE:
		case LuaValue.TNIL:
			return null;
		case LuaValue.TBOOLEAN:
			return v.toboolean();
		case LuaValue.TNUMBER:
			return v.todouble();
		case LuaValue.TSTRING:
			return v.tojstring();
		case LuaValue.TTABLE:
			return seen.containsKey(v) ? seen.get(v) : toJava((org.luaj.vm2.LuaTable) v, seen);
		case LuaValue.TFUNCTION:
			LuaFunction f = new LuaFunction(new LuaState(main));
			f.ref = ref(v);
			return f;
		case LuaValue.TUSERDATA:
		case LuaValue.TLIGHTUSERDATA:
			return v.touserdata();
		default:
			return v;
		}
	}

	/** A table whose keys are exactly 1..n (n > 0) is a List; any other, the empty one too, a Map. */
	private Object toJava(org.luaj.vm2.LuaTable t, Map<LuaValue, Object> seen) {
		int n = t.rawlen();
		int count = 0;
		for (Varargs e = t.next(LuaValue.NIL); !e.arg1().isnil(); e = t.next(e.arg1())) {
			count++;
		}
		if (n > 0 && count == n) {
			List<Object> list = new ArrayList<Object>(n);
			seen.put(t, list);
			for (int i = 1; i <= n; i++) {
				list.add(toJava(t.rawget(i), seen));
			}
			return list;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		seen.put(t, map);
		for (Varargs e = t.next(LuaValue.NIL); !e.arg1().isnil(); e = t.next(e.arg1())) {
			map.put(e.arg1().tojstring(), toJava(e.arg(2), seen));
		}
		return map;
	}

	/** The userdata of a Java object, the same one as long as Lua holds it. */
	LuaValue wrap(Object o) {
		Wrapper w = wrappers.get(o);
		JavaObject userdata = w == null ? null : w.get();
		if (userdata == null) {
			userdata = new JavaObject(o, objectMeta);
			wrappers.put(o, new Wrapper(userdata, o, collected));
		}
		return userdata;
	}

	/** An ILuaReference keeps its userdata in registry[getRef()] until that ref is released. */
	private LuaValue referenced(ILuaReference o) {
		int ref = o.getRef();
		if (ref != -2) {
			LuaValue v = registry.rawget(ref);
			if (v.touserdata() == o) {
				return v;
			}
		}
		LuaValue userdata = wrap(o);
		o.setRef(ref(userdata));
		return userdata;
	}

	/** The function Lua gets for obj.name: calling it calls the method through LuaJavaAPI.invoke. */
	LuaValue method(String name) {
		LuaValue f = methods.get(name);
		if (f == null) {
			f = new LuaBridge(this, null, name);
			methods.put(name, f);
		}
		return f;
	}

	/**
	 * Stands in for __gc, which LuaJ does not run: tells the objects whose userdata Java has
	 * collected since the last time.
	 */
	void collect() {
		Reference<? extends JavaObject> r;
		while ((r = collected.poll()) != null) {
			Wrapper w = (Wrapper) r;
			if (wrappers.get(w.object) == w) {
				wrappers.remove(w.object);
				if (w.object instanceof LuaTableCompatibleGC) {
					LuaJavaAPI.gc(main.id, (LuaTableCompatibleGC) w.object);
				} else if (w.object instanceof ILuaReference) {
					((ILuaReference) w.object).__gc();
				}
			}
		}
	}
}
