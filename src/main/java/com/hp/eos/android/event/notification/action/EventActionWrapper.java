/*
 * Keeps the action, key and dispatcher of one binding so that a script can undo it later with
 * unbind.
 */
package com.hp.eos.android.event.notification.action;

import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.event.notification.EventDispatcher;

/**
 * Handle of one binding, returned by EventDispatcher.bind; unbind removes that binding.
 */
public class EventActionWrapper extends AbstractLuaTableCompatible {
	private final EventAction action;
	private final String key;
	private final EventDispatcher dispatcher;

	public EventActionWrapper(EventAction action, String key, EventDispatcher dispatcher) {
		this.action = action;
		this.key = key;
		this.dispatcher = dispatcher;
	}

	/**
	 * Gives the dispatcher the key and the exact action object that was bound.
	 */
	public void unbind() {
		dispatcher.unbind(key, action);
	}
}
