package com.hp.eos.luajava;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class EOSTimer implements LuaTableCompatibleGC {
    private boolean stop;
    private Timer timer;
    private final LuaFunction func;
    private long repeat;

    @Override
    public void __gc() {
        clear();
    }

    public EOSTimer(final LuaFunction func, double sec, long rpt) {
        this.func = func;
        repeat = rpt;
        stop = false;

        timer = new Timer(true);
        // The first run and the period are both sec seconds, so 1.5 gives 1500 ms. Timer needs a
        // positive period, so one under a millisecond becomes 1 ms.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // stop is read under the Lua lock, which clear also takes and which Lua holds
                // when it calls clear, so a tick cannot run the function after its release.
                func.state.lock();
                try {
                    if (!stop) {
                        System.out.println("EOSTimer fire");
                        func.executeWithoutReturnValue();
                    }
                } finally {
                    func.state.unlock();
                }

                // The count drops on every tick, fired or not. rpt 3 clears after the third run,
                // and rpt 0 or less clears after the first.
                if (--repeat <= 0) {
                    clear();
                }
            }
        }, new Date(System.currentTimeMillis() + (long) (sec * 1000)), Math.max(1, (long) (sec * 1000)));
    }

    public void clear() {
        func.state.lock();
        try {
            if (!stop) {
                stop = true;
                timer.cancel();
                func.unref();
            }
        } finally {
            func.state.unlock();
        }
    }
}
