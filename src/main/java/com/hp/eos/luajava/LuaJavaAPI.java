/*
 * Static entry points called by native Lua glue with a raw state pointer. Each one wraps the
 * pointer in a LuaState, reads its arguments from stack slot 1 upward, pushes its results and
 * returns how many values it pushed. Errors are reported as a message followed by false, except in
 * jsonDecode, which pushes nil and then the message. The index, newindex and gc helpers forward
 * metamethods to Java objects. invoke finds a method through getMethod and compareTypes, then runs
 * it either inline under the state's lock or, for coroutine variants, on the shared pool, which
 * then resumes the coroutine.
 */
package com.hp.eos.luajava;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.OSUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LuaJavaAPI {
	/**
	 * Shared by async and by coroutine-style invoke calls; at most three tasks run at once and the
	 * rest queue.
	 */
	private static final Executor asyncExecutor = Executors.newFixedThreadPool(3);

	private LuaJavaAPI() {
	}

	/**
	 * Returns 1 after pushing the looked-up value, or 0 with nothing pushed when obj is null or
	 * its index returns the IGNORE_VALUE sentinel.
	 */
	public static int index(final long luaState, final LuaTableCompatibleIndex obj, final Object key) {
		if (obj != null) {
			LuaState L = new LuaState(luaState);
			Object value = obj.index(key);
			if (value != LuaTableCompatibleIndex.IGNORE_VALUE) {
				L.pushObject(value);
				return 1;
			}

		}
		return 0;
	}

    public static int gc(final long luaState, final LuaTableCompatibleGC obj) {
        if (obj != null) {
            obj.__gc();
        }
        return 0;
    }

    /**
     * Same as the Object-key overload, but for numeric keys.
     */
    public static int index(final long luaState, final LuaTableCompatibleIndex obj, final double key) {
		if (obj != null) {
			LuaState L = new LuaState(luaState);
			Object value = obj.index(key);
			if (value != LuaTableCompatibleIndex.IGNORE_VALUE) {
				L.pushObject(value);
				return 1;
			}
		}
		return 0;
	}

	public static int newindex(final long luaState, final LuaTableCompatibleNewIndex obj, final Object key) {
		// The value being assigned is read from the top of the stack (-1); the result is 1 only
		// when obj accepts it by returning true.
		return (obj != null && obj.newindex(key, new LuaState(luaState).toObject(-1))) ? 1 : 0;
	}

	public static int newindex(final long luaState, final LuaTableCompatibleNewIndex obj, final double key) {
		if (obj != null) {
			LuaState L = new LuaState(luaState);
			if (obj.newindex(key, L.toObject(-1)))
				return 1;
		}
		return 0;
	}

	/**
	 * Arguments are the function, an interval in seconds and an optional repeat count. A missing
	 * or non-positive interval, or fewer than two arguments, returns 0. For example,
	 * setInterval(f, 0.5, 3) pushes a timer built with sec 0.5 and repeat 3.
	 */
	public static int setInterval(final long luaState) {
		LuaState co = new LuaState(luaState);
		if (co.getTop() >= 2) {
			final Object ofunc = co.toObject(1);
			if (ofunc != null) {
				if (!(ofunc instanceof LuaFunction)) {
					co.pushString("setInterval requires function as the first parameter.");
					co.pushBoolean(false);
					return 2;
				}
				final double sec = co.toNumber(2);
				if (sec > 0) {
					// Used as the repeat count when no third argument is given.
					long repeat = Long.MAX_VALUE;
					if (co.getTop() > 2) { // timer && repeat
						// The cast truncates toward zero, so a count of 2.9 becomes 2.
						repeat = (long) co.LcheckNumber(3);
					}
					EOSTimer timer = new EOSTimer((LuaFunction) ofunc, sec, repeat);
					co.pushObject(timer);
					return 1;
				}
			}
		}

		return 0;
	}

	/**
	 * Maps become JSON object text and Lists become array text. Strings are pushed as quoted JSON
	 * literals. Doubles are pushed back as Lua numbers, not text, and nil gives nil.
	 */
	public static int jsonEncode(final long luaState) {
		LuaState L = new LuaState(luaState);
		if (L.getTop() >= 1) {
			Object obj = L.toObject(1);
			try {
				if (obj == null) {
					L.pushNil();
					return 1;
				} else if (obj instanceof java.util.Map) {
					JSONObject jsonObject = JSONUtil.fromJavaMap((Map) obj);
					L.pushString(jsonObject.toString());
					return 1;
				} else if (obj instanceof java.util.List) {
					JSONArray jsonArray = JSONUtil.fromJavaList((List) obj);
					L.pushString(jsonArray.toString());
					return 1;
				} else if (obj instanceof String) {
					// quote adds surrounding quotes and escapes, so the input a"b becomes "a\"b".
					L.pushString(JSONObject.quote((String) obj));
					return 1;
				} else if (obj instanceof Double) {
					L.pushNumber((Double) obj);
					return 1;
				} else {
					L.pushString("unsupported encode type");
					L.pushBoolean(false);
					return 2;
				}
			} catch (JSONException e) {
				L.pushString(e.getLocalizedMessage());
				L.pushBoolean(false);
				return 2;
			}
		}

		return 0;
	}

	public static int jsonDecode(final long luaState) {
		LuaState L = new LuaState(luaState);
		if (L.getTop() >= 1) {
			String json = L.toString(1);
			if (json != null) {
				// String.trim does not remove U+FEFF, so the byte-order mark has to be stripped
				// first, or the brace checks below would fail.
				if (json.startsWith("\uFEFF"))
					json = json.substring(1);
				json = json.trim();
				try {
					// Only objects and arrays are parsed, so scalar text such as 42 returns nil
					// plus an error message.
					if (json.startsWith("{")) {
						JSONObject jsonObject = new JSONObject(json);
						L.pushObject(JSONUtil.toHashMap(jsonObject));
						return 1;
					} else if (json.startsWith("[")) {
						JSONArray jsonArray = new JSONArray(json);
						L.pushObject(JSONUtil.toArrayList(jsonArray));
						return 1;
					} else {
						L.pushNil();
						L.pushString("invalid json format. - " + json);
						return 2;
					}
				} catch (Exception e) {
					L.pushNil();
					L.pushString(e.getLocalizedMessage() + " - " + json);
					return 2;
				}
			}
		}
		return 0;
	}

	/**
	 * The function and any extra arguments are read on the calling thread before the task is
	 * queued. The function runs on the pool and its result is dropped, and this call returns 0 at
	 * once.
	 */
	public static int async(final long luaState) {
		LuaState co = new LuaState(luaState);
		if (co.getTop() >= 1) {
			final Object ofunc = co.toObject(1);
			if (ofunc != null) {
				if (!(ofunc instanceof LuaFunction)) {
					co.pushString("async requires function as the first parameter.");
					co.pushBoolean(false);
					return 2;
				}
				int size = co.getTop() - 1;
				if (size >= 0) {
					final Object[] args = new Object[size];
					if (co.getTop() > 1) {
						for (int i = 2; i <= co.getTop(); i++) {
							args[i - 2] = co.toObject(i);
						}
					}
					asyncExecutor.execute(new Runnable() {
						@Override
						public void run() {
							((LuaFunction) ofunc).executeWithoutReturnValue(args);
							// The function reference is released after the call finishes.
							OSUtils.unref(ofunc);
						}
					});

					return 0;
				}
			}
		}

		return 0;
	}

	/**
	 * A nil or missing argument is ignored. A non-timer argument reports message and false. A
	 * timer is cleared and nothing is pushed.
	 */
	public static int clearInterval(final long luaState) {
		LuaState L = new LuaState(luaState);
		if (L.getTop() >= 1) {
			Object otimer = L.toObject(1);
			if (otimer != null) {
				if (!(otimer instanceof EOSTimer)) {
					L.pushString("clearInterval requires timer as the first parameter.");
					L.pushBoolean(false);
					return 2;
				}

				EOSTimer timer = (EOSTimer) otimer;
				timer.clear();
			}
		}
		return 0;
	}

	/**
	 * Invokes a Java method of obj from Lua, trying the coroutine, _LUA_ and
	 * camel case variants of the name before the name itself.
	 */
	public static int invoke(final long luaState, final Object obj, final String methodName) {
		final LuaState L = new LuaState(luaState);
		// The coroutine path holds a reference on the root state (incrRef) until its worker
		// finishes.
		final LuaState root = L.rootState();

		if (obj instanceof LuaJavaClosure) {
			LuaJavaClosure closure = (LuaJavaClosure) obj;
			// Closures skip reflection, and whatever count closeure returns is passed back.
			return closure.closeure(L);
		}

		final int top = L.getTop();

		// getMethod fills this with arguments converted from stack slots 2..top; slot 1 is not
		// passed to the method.
		final Object[] objs = new Object[top - 1];

		Method method = null;
		ArrayList<String> possiblityNames = new ArrayList<String>();
		possiblityNames.add("_COROUTINE_" + methodName);
		possiblityNames.add("_LUA_" + methodName);
		// Each underscore followed by a character is removed and that character uppercased, so
		// get_user_name gives getUser_name and then getUserName. An underscore at position 0 or at
		// the end stops the loop.
		if (methodName.contains("_")) {
			StringBuilder sb = new StringBuilder(methodName);
			int idx = 0;
			while ((idx = sb.indexOf("_", idx)) > 0 && sb.length() > idx + 1) {
				String first = sb.substring(idx + 1, idx + 2);
				sb.replace(idx, idx + 2, first.toUpperCase(Locale.US));
			}
			possiblityNames.add("_LUA_" + sb.toString());
			possiblityNames.add(sb.toString());
			/** camel case **/
		}
		/** classic case **/
		possiblityNames.add(methodName);

		boolean coroutine = false;
		Class<?> clazz = obj.getClass();
		// The first candidate with a method whose arity and conversions succeed wins, so coroutine
		// and _LUA_ variants take priority over the plain name.
		for (int i = 0; i < possiblityNames.size(); i++) {
			String name = possiblityNames.get(i);
			method = getMethod(L, clazz, name, objs, top);
			if (method == null) {
				continue;
			}
			// Coroutine mode applies only when the _COROUTINE_ name matched and the state can
			// yield; otherwise the same method runs synchronously.
			if (i == 0 && L.canCoroutine()) {
				coroutine = true;
			} else {
				coroutine = false;
			}
			break;
		}

		if (method != null) {

			try {
				if (Modifier.isPublic(method.getModifiers()))
					method.setAccessible(true);

				// Static methods are rejected with message and false even when a name matched.
				if (Modifier.isStatic(method.getModifiers())) {
					L.pushString("Forbidden static method '" + methodName + "' on " + getDescription(obj));
					L.pushBoolean(false);
					return 2;
				}
				if (coroutine) {
					final Method m = method;
					root.incrRef();
					asyncExecutor.execute(new Runnable() {
						@Override
						public void run() {
							try {
								// The call is delayed by 10 ms, and an interruption only shortens
								// the wait.
								Thread.sleep(10);
							} catch (InterruptedException e1) {
							}
							Object ret;
							int count = 0;
							try {
								try {
									if (obj instanceof LuaTableCompatibleState) {
										((LuaTableCompatibleState) obj).setCurrentState(L);
									}
									ret = m.invoke(obj, objs);
									if (obj instanceof LuaTableCompatibleState) {
										((LuaTableCompatibleState) obj).setCurrentState(null);
									}
									// PackedArray returns several Lua values: each element is
									// pushed in order, then true. For example, new PackedArray(a,
									// b) pushes a, b, true and gives a count of 3.
									if (ret instanceof PackedArray) {
										PackedArray array = (PackedArray) ret;
										for (Object o : array.array) {
											L.pushObject(o);
										}
										L.pushBoolean(true);
										count = array.array.length + 1;
									} else {
										L.pushObject(ret);
										L.pushBoolean(true);
										count = 2;
									}
								} catch (Exception e) {
									ByteArrayOutputStream bos = new ByteArrayOutputStream();
									PrintStream ps = new PrintStream(bos);
									e.printStackTrace(ps);
									L.pushString(bos.toString());
									L.pushBoolean(false);
									count = 2;
								}
							} finally {
								// Because this runs in finally, the coroutine is resumed with
								// whatever count has been pushed, even if pushing throws.
								L.resumeForCoroutine(null, count);
							}
							root.decrRef();
						}
					});
				} else {
					try {
						// The state's lock is held across the call and the pushes, and the finally
						// block releases it.
						L.lock();
						Object ret;
						if (obj instanceof LuaTableCompatibleState) {
							((LuaTableCompatibleState) obj).setCurrentState(L);
						}
						ret = method.invoke(obj, objs);
						if (obj instanceof LuaTableCompatibleState) {
							((LuaTableCompatibleState) obj).setCurrentState(null);
						}
						if (ret instanceof PackedArray) {
							PackedArray array = (PackedArray) ret;
							for (Object o : array.array) {
								L.pushObject(o);
							}
							L.pushBoolean(true);
							return array.array.length + 1;
						} else {
							L.pushObject(ret);
						}
						L.pushBoolean(true);
					} finally {
						L.unlock();
					}
					// One return value plus true.
					return 2;
				}
				// In the coroutine case nothing has been pushed yet, because results arrive later
				// through resumeForCoroutine.
				return 0;

			} catch (Exception e) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(bos);
				e.printStackTrace(ps);
				L.pushString(bos.toString());
				L.pushBoolean(false);
				return 2;
			}

		} else {
			// The message lists every candidate name that was tried.
			L.pushString("Invalid method '" + possiblityNames + "' on " + getDescription(obj));
			L.pushBoolean(false);
			return 2;
		}
	}

	private static Object getDescription(Object o) {
		// For a Delegate, messages show the wrapped target instead of the wrapper.
		return (o instanceof Delegate) ? ((Delegate) o).getTarget() : o;
	}

	/**
	 * Converts stack slot idx for one parameter type. Booleans pass as Boolean, and strings pass
	 * only if the parameter accepts String, otherwise null. Numbers go through convertLuaNumber,
	 * falling back to the raw Double. nil becomes null, and tables and other types go through
	 * toObject.
	 */
	private static Object compareTypes(final LuaState L, final Class<?> parameter, final int idx) {

		Object o = null;

		if (L.isBoolean(idx)) {
			if (!parameter.isPrimitive() && !parameter.isAssignableFrom(Boolean.class)) {
			}
			o = L.toBoolean(idx);

		} else if (L.type(idx) == LuaState.LUA_TSTRING) {
			if (parameter.isAssignableFrom(String.class)) {
				o = L.toString(idx);
			}

		} else if (L.type(idx) == LuaState.LUA_TNUMBER) {
			Double db = L.toNumber(idx);
			o = LuaState.convertLuaNumber(db, parameter);

			if (o == null && parameter instanceof Object) {
				o = db;
			}

		} else if (L.type(idx) == LuaState.LUA_TTABLE) {
			o = L.toObject(idx);

		} else if (L.isNil(idx)) {
			o = null;

		} else {
			o = L.toObject(idx);
		}

		return o;
	}

	/**
	 * Scans public methods, inherited ones included, for the name with exactly top-1 parameters.
	 * The first whose conversions don't throw wins; getMethods gives no order, so same-arity
	 * overloads are ambiguous. Arguments are built in a local array and copied into retObjs only
	 * on success.
	 */
	private static Method getMethod(final LuaState L, final Class<?> clazz, final String methodName, Object[] retObjs, int top) {

		final Object[] objs = new Object[top - 1];

		for (final Method method : clazz.getMethods()) {
			if (method.getName().equals(methodName)) {
				final Class<?>[] parameters = method.getParameterTypes();

				if (parameters.length != top - 1)
					continue;

				boolean failed = false;
				for (int i = 0; i < parameters.length; i++) {
					try {
						objs[i] = compareTypes(L, parameters[i], i + 2);
					} catch (Exception e) {
						e.printStackTrace();
						failed = true;
						break;
					}
				}

				if (failed)
					continue;

				for (int i = 0; i < objs.length; i++) {
					retObjs[i] = objs[i];
				}

				return method;
			}
		}

		return null;
	}

}
