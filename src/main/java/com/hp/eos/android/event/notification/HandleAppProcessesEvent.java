/*
 * Broadcast event whose key is chosen by the caller.
 */
package com.hp.eos.android.event.notification;

public class HandleAppProcessesEvent extends BroadcastEvent {

    public HandleAppProcessesEvent(String key) {
        super(key);
    }
}
