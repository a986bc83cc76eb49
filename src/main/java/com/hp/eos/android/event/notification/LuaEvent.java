/*
 * Broadcast event carrying any payload from EventDispatcher.post; toString shows the key and the
 * payload in the dispatcher's log.
 */
package com.hp.eos.android.event.notification;

public class LuaEvent extends BroadcastEvent {
    
    private Object object;
    
    public LuaEvent(String key, Object object) {
        super(key, true);
        
        this.object = object;
    }
    
    public Object getObject() {
        return object;
    }
    
    @Override
    public String toString() {
        return "LuaEvent(key=" + key + " object=" + object + ")";
    }
}
