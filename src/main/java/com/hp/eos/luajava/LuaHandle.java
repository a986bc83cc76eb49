package com.hp.eos.luajava;

import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * What a {@code long luaState} stands for: the value stack of the main thread of a VM or of one of
 * its coroutines. Indices follow Lua 5.2: 1..top from the base of the current frame, -1 the top.
 */
final class LuaHandle {
	/** Per Java thread, the handles whose Lua code this thread is running, innermost last. */
	private static final ThreadLocal<List<LuaHandle>> RUNNING = new ThreadLocal<List<LuaHandle>>() {
		@Override
		protected List<LuaHandle> initialValue() {
			return new ArrayList<LuaHandle>();
		}
	};

	final long id;
	final LuaRoot root;
	/** The coroutine; null for the main thread. */
	final LuaThread thread;
	/** The function the coroutine runs, taken from the stack by the first resume. */
	LuaValue body;

	private final List<LuaValue> stack = new ArrayList<LuaValue>();
	private int base;

	LuaHandle(long id, LuaRoot root, boolean coroutine) {
		this.id = id;
		this.root = root;
		this.thread = coroutine ? new LuaThread(root.globals, new Body(this)) : null;
	}

	/** Runs on the coroutine's own Java thread. */
	private static final class Body extends VarArgFunction {
		private final LuaHandle handle;

		Body(LuaHandle handle) {
			this.handle = handle;
		}

		@Override
		public Varargs invoke(Varargs args) {
			enter(handle);
			try {
				return handle.body.invoke(args);
			} finally {
				leave();
			}
		}
	}

	static void enter(LuaHandle h) {
		RUNNING.get().add(h);
	}

	static void leave() {
		List<LuaHandle> running = RUNNING.get();
		running.remove(running.size() - 1);
	}

	/** The innermost handle whose Lua code the current thread runs, or null. */
	static LuaHandle running() {
		List<LuaHandle> running = RUNNING.get();
		return running.isEmpty() ? null : running.get(running.size() - 1);
	}

	/** True while this coroutine's own Lua code calls into Java: such a call may suspend it. */
	boolean canYield() {
		return thread != null && running() == this && root.globals.running == thread;
	}

	int top() {
		return stack.size() - base;
	}

	/** The value at idx, or null when idx is not a valid index. */
	LuaValue value(int idx) {
		if (idx == LuaState.LUA_REGISTRYINDEX) {
			return root.registry;
		}
		int i = idx > 0 ? base + idx - 1 : stack.size() + idx;
		return (idx != 0 && i >= base && i < stack.size()) ? stack.get(i) : null;
	}

	LuaValue get(int idx) {
		LuaValue v = value(idx);
		return v == null ? LuaValue.NIL : v;
	}

	void push(LuaValue v) {
		stack.add(v == null ? LuaValue.NIL : v);
	}

	void push(Varargs values) {
		for (int i = 1; i <= values.narg(); i++) {
			stack.add(values.arg(i));
		}
	}

	void setTop(int top) {
		while (top() > top) {
			stack.remove(stack.size() - 1);
		}
		while (top() < top) {
			stack.add(LuaValue.NIL);
		}
	}

	LuaValue pop() {
		return stack.remove(stack.size() - 1);
	}

	/** Takes the top n values off the stack, the deepest first. */
	Varargs pop(int n) {
		n = Math.min(n, top());
		LuaValue[] values = new LuaValue[n];
		for (int i = n - 1; i >= 0; i--) {
			values[i] = pop();
		}
		return LuaValue.varargsOf(values);
	}

	/** Opens the frame of a call from Lua into Java: the arguments become 1..n. */
	int openFrame(Varargs args) {
		int saved = base;
		base = stack.size();
		push(args);
		return saved;
	}

	/** Closes the frame opened by openFrame, dropping whatever it still holds. */
	void closeFrame(int savedBase) {
		while (stack.size() > base) {
			stack.remove(stack.size() - 1);
		}
		base = savedBase;
	}
}
