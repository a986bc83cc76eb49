/*
 * Holds one Lua registry reference and keeps its LuaState alive through incrRef. unref frees the
 * registry slot and drops the state reference at most once. finalize does the same on a background
 * thread when unref never ran.
 */
package com.hp.eos.luajava;

import com.hp.eos.android.utils.ThreadPool;

class LuaRef {

	boolean decrRefed = false;
	public Integer ref;
	protected final LuaState state; 
	
	LuaRef(final LuaState luaState) {
		state = luaState;

		state.incrRef();

		decrRefed = false;
		// -2 marks that no registry slot is held.
		ref = -2;
	}

	public void unref() {

		if (ref != -2) {
			// -1001000 is the Lua registry index
			state.LunRef(-1001000, ref);
			ref = -2;
		}
		if (!decrRefed) {
            decrRefed = true;
			state.decrRef();
		}

	}

	public boolean isValid() {
		return ref != -2;
	}

	@Override
	protected void finalize() throws Throwable {
        final boolean needUnref = ref != -2;
        final boolean needDeref = !decrRefed;
        final LuaState st = state;
        ThreadPool.executeBack(new Runnable() {
            @Override
            public void run() {
            	if(needUnref) {
                st.LunRef(-1001000, ref);
            	}
                if(needDeref) {
                st.decrRef();
                }
            }
        });
		super.finalize();
	}

}
