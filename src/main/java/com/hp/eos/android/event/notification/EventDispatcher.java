/*
 * Keeps, for each event key, the actions bound to it in bind order and performs them when an event
 * with that key is dispatched. Broadcast events reach every action until one stops propagation;
 * other events reach only the first action. post wraps a key and a payload in a LuaEvent and
 * dispatches it from a ThreadPool task.
 */
package com.hp.eos.android.event.notification;

import android.util.Log;

import com.hp.eos.android.event.notification.action.EventAction;
import com.hp.eos.android.event.notification.action.EventActionWrapper;
import com.hp.eos.android.event.notification.action.LuaEventAction;
import com.hp.eos.android.utils.ThreadPool;
import com.hp.eos.luajava.LuaFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EventDispatcher {
    
    private String TAG = this.getClass().getSimpleName();

    private Map<String, List<EventAction>> eventsMap;
    
    public EventDispatcher() {
        super();
        eventsMap = Collections.synchronizedMap(new HashMap<String, List<EventAction>>());
    }
    
    public int dispatchEvent(BaseEvent event) {
        final List<EventAction> actions = eventsMap.get(event.getKey());
        int count = 0;
        Log.i(TAG, "dispatch " + event + " actions: " + actions);
        if (actions != null) {
            // Iterating over a copy keeps binds and unbinds made by an action during dispatch from
            // affecting this round.
            final List<EventAction> actionsCopy = new ArrayList<EventAction>();
            actionsCopy.addAll(actions);
            
            final Iterator<EventAction> iter = actionsCopy.iterator();
            while (iter.hasNext()) {
                final EventAction action = iter.next();
                action.perform(event);
                count++;
                // With three actions and a broadcast event stopped by the second, count is 2; a
                // non-broadcast event gives 1, and an unbound key gives 0.
                if (event.isBroadcast() && !event.isPropagationStopped()) {
                    continue;
                } else {
                    break;
                }
            }
        }
        return count;
    }
    
    public EventActionWrapper bind(String key, EventAction action) {
        List<EventAction> actions = eventsMap.get(key);
        if (actions == null) {
            actions = Collections.synchronizedList(new ArrayList<EventAction>());
            eventsMap.put(key, actions);
        }
        
        // Binding the same action twice makes it run twice; unbind removes one occurrence.
        actions.add(action);
        final EventActionWrapper wrapper = new EventActionWrapper(action, key, this);
        
        return wrapper;
    }
    
    public void unbind(String key, EventAction action) {
        List<EventAction> actions = eventsMap.get(key);
        if (actions != null) {
            actions.remove(action);
        }
    }
    
    /**
     * Entry point for Lua: the function is wrapped in a LuaEventAction and bound like any other
     * action.
     */
    public EventActionWrapper _LUA_bind(String key, LuaFunction func) {
        final EventAction action = new LuaEventAction(func);
        final EventActionWrapper wrapper = bind(key, action);
        
        return wrapper;
    }
    
    public void post(final String key, final Object object) {
        ThreadPool.executeBack(new Runnable() {
            
            @Override
            public void run() {
                final LuaEvent e = new LuaEvent(key, object);
                dispatchEvent(e);
            }
        });
    }
}
