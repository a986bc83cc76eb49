package com.hp.eos.luajava;

/**
 * The reentrant lock of one Lua VM. LuaJ runs every coroutine on a Java thread of its own while
 * the thread that resumed it waits, so a call from Lua into Java takes the lock over from its
 * holder for the length of the call (enter/exit) and gives it back afterwards.
 */
final class LuaLock {
	private Thread owner;
	private int holds;

	/** What a call from Lua took over, to be given back by exit. */
	static final class Saved {
		final Thread owner;
		final int holds;

		Saved(Thread owner, int holds) {
			this.owner = owner;
			this.holds = holds;
		}
	}

	synchronized void lock() {
		Thread t = Thread.currentThread();
		boolean interrupted = false;
		while (owner != null && owner != t) {
			try {
				wait();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		owner = t;
		holds++;
		if (interrupted) {
			t.interrupt();
		}
	}

	synchronized void unlock() {
		if (owner == Thread.currentThread() && --holds == 0) {
			owner = null;
			notifyAll();
		}
	}

	/** The number of holds of the current thread. */
	synchronized int holds() {
		return owner == Thread.currentThread() ? holds : 0;
	}

	/**
	 * Lua code runs only while the lock's holder waits for it (in pcall, a resume or a load), so
	 * the thread calling from Lua takes the lock as it is.
	 */
	synchronized Saved enter() {
		Thread t = Thread.currentThread();
		Saved saved = null;
		if (owner != t) {
			saved = new Saved(owner, holds);
			owner = t;
			holds = 0;
		}
		holds++;
		return saved;
	}

	synchronized void exit(Saved saved) {
		if (saved == null) {
			unlock();
		} else {
			owner = saved.owner;
			holds = saved.holds;
			if (owner == null) {
				notifyAll();
			}
		}
	}
}
