/*
 * A Lua function held by registry reference, callable from Java. Every execute variant ends in
 * executeWithReturnValuesArrayArguments, which runs the function on a fresh Lua thread. When
 * results are wanted it uses a protected call and converts all results to Java objects; otherwise
 * it starts the thread as a coroutine and returns null. The owning state is locked and
 * reference-counted for the whole call.
 */
package com.hp.eos.luajava;

public class LuaFunction extends LuaRef {

    LuaFunction(LuaState luaState) {
        super(luaState);
    }

    /**
     * Returns the first result only, or null when there are no results or the call failed.
     */
    public Object executeWithReturnValue(final Object... args) {
        Object[] rets = executeWithReturnValues(args);
        return (rets != null && rets.length > 0) ? rets[0] : null;
    }

    public Object[] executeWithReturnValues(final Object... args) {
        return executeWithReturnValues(true, args);
    }

    public void executeWithoutReturnValue(final Object... args) {
        executeWithReturnValues(false, args);
    }

    public Object[] executeWithReturnValuesArrayArguments(boolean withReturn, final Object[] args) {

        // Stays null for a nil or missing reference, a nil registry slot, a failed call, a call
        // with no results, or withReturn false.
        Object[] ret = null;
        // -1 is LUA_REFNIL, -2 is LUA_NOREF
        if (ref.intValue() != -1 && ref.intValue() != -2) {

            LuaState L = this.state;

            // oldTop is checked in finally: every path must leave L's stack as it found it.
            int oldTop = L.getTop();

            // incrRef keeps the state alive and lock serializes access while the call runs;
            // finally undoes both.
            L.incrRef();
            L.lock();
            try {
            /* 
             * Run the function on a new thread
             */
            LuaState z_coroutine = L.newThread();
            L.pop(1);// newThread pushes the thread onto L

            // -1001000 is the registry index
            L.rawGetI(-1001000, this.ref);

            if (!L.isNil(-1)) {
                // move the function onto the new thread
                L.xmove(z_coroutine, 1);

                // zOld is the index of the function itself, so after the call its results fill
                // zOld..newTop.
                int zOld = z_coroutine.getTop();

                if (!z_coroutine.isNil(-1)) {
                    if (args != null) {
                        for (Object arg : args) {
                            z_coroutine.pushObject(arg);
                        }
                    }

                    int top = (args != null) ? args.length : 0;

                    if (withReturn) {
                        int retCode = z_coroutine.pcall(top, -1/*LUA_MULTRET*/, 0);

                        if (retCode == 0) {
                            int newTop = z_coroutine.getTop();

                            // Counts results from the function's old slot. With the function at 1
                            // and two results, newTop is 2, so retTop is 2 and slots 1 and 2 are
                            // read.
                            int retTop = newTop - zOld + 1;

                            if (retTop > 0) {
                                ret = new Object[retTop];
                                for (int i = 0; i < retTop; ++i) {
                                    ret[i] = z_coroutine.toObject(zOld + i);
                                }
                            }

                            z_coroutine.unbindThreadTable();
                        } else {
                            // On failure the error message on top of the thread is printed and
                            // then reported through LuaAndroidAPI.LuaError.
                            System.err.println("Error: " + z_coroutine.toString(-1));
                            LuaAndroidAPI.LuaError(z_coroutine);
                            z_coroutine.unbindThreadTable();
                        }
                    } else {
                        // Without results wanted, the thread is started through resumeForCoroutine
                        // with L and the argument count instead of pcall, and nothing is read
                        // back.
                        z_coroutine.resumeForCoroutine(L, top);
                    }
                }
            } else {
                //remove the 'nil' pushed by rawGetI
                L.pop(1);
            }
            } finally {

            L.unlock();

            // A mismatch is only printed, not corrected.
            if (L.getTop() != oldTop) {
                System.err.println(String.format("ERROR TOP %d, expect %d", L.getTop(), oldTop));
            }

            L.decrRef();
            }
        }

        return ret;
    }
    
    public Object[] executeWithReturnValues(boolean withReturn, final Object... args) {
        return executeWithReturnValuesArrayArguments(withReturn, args);
    }
}
