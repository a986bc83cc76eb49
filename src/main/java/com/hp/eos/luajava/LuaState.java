package com.hp.eos.luajava;

import org.apache.commons.io.FileUtils;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A Lua 5.2 state on LuaJ, seen as in the C API: a stack of values, the registry at index
 * -1001000 (its ref 2 the globals), refs, coroutines, and a lock shared by the whole VM. A
 * {@code long luaState} names the main thread of a VM or one of its coroutines, and
 * {@code new LuaState(long)} is a view on it. Every method takes the lock.
 */
public class LuaState {
	public static final int LUA_TNUMBER = 3;
	public static final int LUA_TSTRING = 4;
	public static final int LUA_TTABLE = 5;

	static final int LUA_REGISTRYINDEX = -1001000;

	private static final int LUA_OK = 0;
	private static final int LUA_YIELD = 1;
	private static final int LUA_ERRRUN = 2;

	/** Set while an error is being reported on this thread, so that errors of the reporter are not. */
	private static final ThreadLocal<Boolean> REPORTING = new ThreadLocal<Boolean>();

	private static String proxyHost;
	private static int proxyPort;
	private static String dnsServers;

	final LuaHandle h;

	/**
	 * A new VM with the standard libraries and the global functions of LuaJavaAPI and
	 * LuaAndroidAPI. Its reference count starts at 0.
	 */
	public LuaState() {
		this(new LuaRoot().main);
	}

	public LuaState(long luaState) {
		this(LuaRoot.HANDLES.get(luaState));
	}

	LuaState(LuaHandle h) {
		this.h = h;
	}

	/** Loads LuaJ and its compiler ahead of the first VM. */
	public static void hello() {
		LuaRoot.newGlobals().load("return", "=hello");
	}

	/** Kept for the VM's own networking, which LuaJ does not have. */
	public static void setProxy(String host, int port) {
		proxyHost = host;
		proxyPort = port;
	}

	public static void setDNSServers(String servers) {
		dnsServers = servers;
	}

	/** A Lua number for a Java parameter of the given type; null when it is none of the number types. */
	public static Object convertLuaNumber(Double d, Class<?> target) {
		if (target == Integer.TYPE || target == Integer.class) {
			return d.intValue();
		} else if (target == Long.TYPE || target == Long.class) {
			return d.longValue();
		} else if (target == Float.TYPE || target == Float.class) {
			return d.floatValue();
		} else if (target == Double.TYPE || target == Double.class) {
			return d;
		} else if (target == Short.TYPE || target == Short.class) {
			return d.shortValue();
		} else if (target == Byte.TYPE || target == Byte.class) {
			return d.byteValue();
		}
		return null;
	}

	/** Extracts every entry of the zip file under destDir; an entry naming a place outside it fails. */
	public static void unzip(String zipFile, String destDir) throws IOException {
		File dest = new File(destDir).getCanonicalFile();
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(dest, entry.getName()).getCanonicalFile();
				if (!file.getPath().startsWith(dest.getPath() + File.separator) && !file.equals(dest)) {
					throw new IOException("zip entry outside of " + dest + ": " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					InputStream in = zip.getInputStream(entry);
					FileUtils.copyInputStreamToFile(in, file);
				}
			}
		} finally {
			zip.close();
		}
	}

	public void lock() {
		h.root.lock.lock();
	}

	/** The last unlock of a holder also tells the Java objects Lua has let go (see LuaRoot.collect). */
	public void unlock() {
		if (h.root.lock.holds() == 1) {
			h.root.collect();
		}
		h.root.lock.unlock();
	}

	public void incrRef() {
		h.root.incrRef();
	}

	public void decrRef() {
		h.root.decrRef();
	}

	public boolean isValid() {
		return h != null && !h.root.isClosed();
	}

	/** The main thread of this VM. */
	public LuaState rootState() {
		return new LuaState(h.root.main);
	}

	public int getTop() {
		lock();
		try {
			return h.top();
		} finally {
			unlock();
		}
	}

	public void pop(int n) {
		lock();
		try {
			h.pop(n);
		} finally {
			unlock();
		}
	}

	public void pushNil() {
		push(LuaValue.NIL);
	}

	public void pushString(String s) {
		push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushNumber(double d) {
		push(LuaValue.valueOf(d));
	}

	/**
	 * null is nil, Boolean, Number and String the like Lua values, a Map or a List a new table, a
	 * LuaFunction its function; any other object a userdata, the same one while Lua holds it.
	 */
	public void pushObject(Object o) {
		lock();
		try {
			h.push(h.root.toLua(o));
		} finally {
			unlock();
		}
	}

	public void pushJavaClosure(LuaJavaClosure closure) {
		pushObject(closure);
	}

	public void pushGlobalObject(String name, Object o) {
		lock();
		try {
			h.root.globals.set(name, h.root.toLua(o));
		} finally {
			unlock();
		}
	}

	public void pushRegistyObject(String key, Object o) {
		lock();
		try {
			h.root.registry.rawset(key, h.root.toLua(o));
		} finally {
			unlock();
		}
	}

	private void push(LuaValue v) {
		lock();
		try {
			h.push(v);
		} finally {
			unlock();
		}
	}

	private LuaValue get(int idx) {
		lock();
		try {
			return h.get(idx);
		} finally {
			unlock();
		}
	}

	/** nil is null, a number a Double, a table a List or Map, a function a new LuaFunction. */
	public Object toObject(int idx) {
		lock();
		try {
			return h.root.toJava(h.get(idx));
		} finally {
			unlock();
		}
	}

	/** A string, or a number as a string; null for any other value. */
	public String toString(int idx) {
		LuaValue v = get(idx);
		int type = v.type();
		return (type == LuaValue.TSTRING || type == LuaValue.TNUMBER) ? v.tojstring() : null;
	}

	/** A number, or a string holding one; 0 otherwise. */
	public double toNumber(int idx) {
		LuaValue n = get(idx).tonumber();
		return n.isnil() ? 0 : n.todouble();
	}

	public boolean toBoolean(int idx) {
		return get(idx).toboolean();
	}

	public Object toJavaObject(int idx) {
		return get(idx).touserdata();
	}

	public boolean isJavaObject(int idx) {
		return get(idx).isuserdata();
	}

	/** luaL_checknumber: raises a Lua error when the value is no number. */
	public double LcheckNumber(int idx) {
		return get(idx).checkdouble();
	}

	public boolean isNil(int idx) {
		return get(idx).isnil();
	}

	public boolean isBoolean(int idx) {
		return get(idx).type() == LuaValue.TBOOLEAN;
	}

	public boolean isFunction(int idx) {
		return get(idx).isfunction();
	}

	/** The Lua 5.2 type code; -1 for no value. */
	public int type(int idx) {
		lock();
		try {
			LuaValue v = h.value(idx);
			return v == null ? LuaValue.TNONE : v.type();
		} finally {
			unlock();
		}
	}

	public void getGlobal(String name) {
		lock();
		try {
			h.push(h.root.globals.get(name));
		} finally {
			unlock();
		}
	}

	public void setGlobal(String name) {
		lock();
		try {
			h.root.globals.set(name, h.pop());
		} finally {
			unlock();
		}
	}

	public void getField(int idx, String k) {
		lock();
		try {
			h.push(h.get(idx).get(k));
		} finally {
			unlock();
		}
	}

	public void setField(int idx, String k) {
		lock();
		try {
			LuaValue t = h.get(idx);
			t.set(k, h.pop());
		} finally {
			unlock();
		}
	}

	/** t[k] = v with t at idx, v on top and k below it; pops k and v. */
	public void setTable(int idx) {
		lock();
		try {
			LuaValue t = h.get(idx);
			LuaValue v = h.pop();
			t.set(h.pop(), v);
		} finally {
			unlock();
		}
	}

	public void rawGetI(int idx, int n) {
		lock();
		try {
			h.push(h.get(idx).rawget(n));
		} finally {
			unlock();
		}
	}

	/** luaL_ref on the registry: pops the top value and returns its ref (-1 for nil). */
	public int Lref(int idx) {
		lock();
		try {
			return h.root.ref(h.pop());
		} finally {
			unlock();
		}
	}

	/** luaL_unref on the registry. */
	public void LunRef(int idx, int ref) {
		lock();
		try {
			h.root.unref(ref);
		} finally {
			unlock();
		}
	}

	public void newTable() {
		push(new org.luaj.vm2.LuaTable());
	}

	/** Pops n values and pushes them joined as Lua's .. does. */
	public void concat(int n) {
		lock();
		try {
			Varargs values = h.pop(n);
			LuaValue joined = n == 0 ? LuaValue.EMPTYSTRING : values.arg1();
			for (int i = 2; i <= values.narg(); i++) {
				joined = joined.concat(values.arg(i));
			}
			h.push(joined);
		} finally {
			unlock();
		}
	}

	/**
	 * Calls the function below the nargs arguments on top; they are replaced by its results (all
	 * of them when nresults is -1). Returns 0, or 2 with the error message on top.
	 */
	public int pcall(int nargs, int nresults, int errfunc) {
		lock();
		try {
			Varargs args = h.pop(nargs);
			return call(h.pop(), args, nresults);
		} finally {
			unlock();
		}
	}

	private int call(LuaValue f, Varargs args, int nresults) {
		Varargs results;
		LuaHandle.enter(h);
		try {
			results = f.invoke(args);
		} catch (LuaError e) {
			h.push(e.getMessageObject());
			return LUA_ERRRUN;
		} catch (RuntimeException e) {
			h.push(LuaValue.valueOf(e.toString()));
			return LUA_ERRRUN;
		} finally {
			LuaHandle.leave();
		}
		int top = h.top();
		h.push(results);
		if (nresults >= 0) {
			h.setTop(top + nresults);
		}
		return LUA_OK;
	}

	/** Runs the source in the globals; an error is printed and reported, see LuaAndroidAPI.LuaError. */
	public void runBuffer(String src, String chunkName) {
		runBuffer(src, chunkName, 2);
	}

	/** Runs the source with registry[envRef] as its _ENV. */
	public void runBuffer(String src, String chunkName, int envRef) {
		run(src.getBytes(Charset.forName("UTF-8")), chunkName, envRef);
	}

	/** Runs source or precompiled bytes with registry[envRef] as their _ENV. */
	public void runData(byte[] chunk, String chunkName, int envRef) {
		run(chunk, chunkName, envRef);
	}

	/** Runs a file (read through LuaAndroidAPI.loadFile) in the globals; a missing file runs nothing. */
	public void runFileAtPath(String absPath) {
		byte[] chunk = LuaAndroidAPI.loadFile(absPath);
		if (chunk != null) {
			run(chunk, "@" + absPath, 2);
		}
	}

	private void run(byte[] chunk, String chunkName, int envRef) {
		lock();
		try {
			LuaValue env = h.root.registry.rawget(envRef);
			int status;
			try {
				LuaValue f = h.root.globals.load(new ByteArrayInputStream(chunk), chunkName != null ? chunkName : "?", "bt",
						env.istable() ? env : h.root.globals);
				status = call(f, LuaValue.NONE, 0);
			} catch (LuaError e) {
				h.push(e.getMessageObject());
				status = LUA_ERRRUN;
			}
			if (status != LUA_OK) {
				System.err.println("Error: " + toString(-1));
				report();
				h.pop(1);
			}
		} finally {
			unlock();
		}
	}

	/** Reports the error message on top to the framework app (LuaAndroidAPI.LuaError). */
	private void report() {
		if (REPORTING.get() == null) {
			REPORTING.set(Boolean.TRUE);
			try {
				LuaAndroidAPI.LuaError(this);
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				REPORTING.remove();
			}
		}
	}

	/** Creates a coroutine of this VM, pushes it onto this stack and returns its state. */
	public LuaState newThread() {
		lock();
		try {
			LuaHandle co = h.root.newHandle(true);
			h.push(co.thread);
			return new LuaState(co);
		} finally {
			unlock();
		}
	}

	/** Moves the top n values of this stack onto the stack of to. */
	public void xmove(LuaState to, int n) {
		lock();
		try {
			to.h.push(h.pop(n));
		} finally {
			unlock();
		}
	}

	/**
	 * lua_resume on this coroutine: the first time it runs the function below the nargs values,
	 * later the nargs values become the results of the call that suspended it. Returns 0 when it
	 * ended (its results on the stack), 1 when it yielded, 2 on an error (message on top, also
	 * printed and reported). A coroutine that ended or failed is dropped as by unbindThreadTable.
	 */
	public int resumeForCoroutine(LuaState from, int nargs) {
		lock();
		try {
			Varargs args = h.pop(nargs);
			if (h.thread.state.status == LuaThread.STATUS_INITIAL) {
				h.body = h.pop();
			}
			Varargs r = h.thread.resume(args);
			int status;
			if (r.arg1().toboolean()) {
				h.push(r.subargs(2));
				status = h.thread.state.status == LuaThread.STATUS_DEAD ? LUA_OK : LUA_YIELD;
			} else {
				h.push(r.arg(2));
				status = LUA_ERRRUN;
				System.err.println("Error: " + toString(-1));
				report();
			}
			if (status != LUA_YIELD) {
				h.root.unbind(h);
			}
			return status;
		} finally {
			unlock();
		}
	}

	/** True when the Java call being made from Lua may suspend its coroutine (see resumeForCoroutine). */
	public boolean canCoroutine() {
		lock();
		try {
			return h.canYield();
		} finally {
			unlock();
		}
	}

	/** Drops this coroutine; its values stay readable through this view. */
	public void unbindThreadTable() {
		h.root.unbind(h);
	}
}
