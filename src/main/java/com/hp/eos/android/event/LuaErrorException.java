/*
 * Checked exception with a message, declared by each PageLifecycle callback.
 */
package com.hp.eos.android.event;

public class LuaErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    public LuaErrorException(String msg) {
        super(msg);
    }
}
