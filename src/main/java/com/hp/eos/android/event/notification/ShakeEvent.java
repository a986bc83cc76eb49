/*
 * Non-broadcast event whose key is always EventKeyShake, so only the first bound action runs.
 */
package com.hp.eos.android.event.notification;

public class ShakeEvent extends UnicastEvent {
    public ShakeEvent(String key) {
        super(EventConstants.EventKeyShake);
    }
}
