package com.hp.eos.android.view;

/**
 * Receives the progress of a long task, counted in the caller's units.
 */
public interface ProgressMonitor {

    void init(long max);

    void init(long max, long initValue);

    /**
     * Adds step to the progress and returns the progress so far.
     */
    long perform(long step);

    void done();

    void cancel();
}
