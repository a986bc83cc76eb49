/*
 * Provides two process-wide pools of five threads each: executeBack runs a task in the background
 * as soon as a thread is free, and executeSchedule runs one once after the given delay in
 * milliseconds.
 */
package com.hp.eos.android.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ThreadPool {

    private static final ExecutorService BACK_POOL = Executors.newFixedThreadPool(5);
    private static final ScheduledExecutorService schedulePool = Executors.newScheduledThreadPool(5);

    public static void executeBack(Runnable command) {
        BACK_POOL.execute(command);
    }

    public static void executeSchedule(Runnable command,long milliseconds) {
        schedulePool.schedule(command,milliseconds, TimeUnit.MILLISECONDS);
    }

}
