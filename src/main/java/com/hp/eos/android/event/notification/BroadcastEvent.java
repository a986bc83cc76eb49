/*
 * Event delivered to all bound actions; the one-argument constructor sets broadcast to true.
 */
package com.hp.eos.android.event.notification;

public class BroadcastEvent extends BaseEvent {

    public BroadcastEvent(String key, boolean broadcast) {
        super(key, broadcast);
    }

    public BroadcastEvent(String key) {
        super(key, true);
    }
}
