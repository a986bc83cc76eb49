package com.hp.eos.android.event.notification;

/**
 * the event that just need ONE event action to handle.
 */
public class UnicastEvent extends BaseEvent {

    /**
     * Dispatch stops after the first bound action performs it.
     */
    public UnicastEvent(String key) {
        super(key, false);
    }
}
