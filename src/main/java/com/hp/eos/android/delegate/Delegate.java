package com.hp.eos.android.delegate;

/**
 * A delegate handed out for a native object; DelegateFactory wraps it in a proxy. After release
 * the delegate no longer reaches its target.
 */
public interface Delegate {

    /**
     * Lets go of the target; later calls through the proxy are ignored.
     */
    void release();

    /**
     * The object the delegate acts for.
     */
    Object getTarget();
}
