package com.hp.eos.android.event.notification;

/**
 * An event dispatched by key through EventDispatcher. A broadcast event goes to every bound
 * action until one stops its propagation; any other event goes to the first action only.
 */
public class BaseEvent extends AbstractLuaTableCompatible {

    protected final String key;

    private final boolean broadcast;

    private boolean propagationStopped;

    public BaseEvent(String key, boolean broadcast) {
        this.key = key;
        this.broadcast = broadcast;
    }

    public String getKey() {
        return key;
    }

    public boolean isBroadcast() {
        return broadcast;
    }

    public boolean isPropagationStopped() {
        return propagationStopped;
    }

    /**
     * Called by a handler so that the actions bound after it do not get the event.
     */
    public void stopPropagation() {
        this.propagationStopped = true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(key=" + key + ")";
    }
}
