package com.hp.eos.android.event.notification.action;

import com.hp.eos.android.event.notification.BaseEvent;

/**
 * What runs when an event it is bound to is dispatched.
 */
public abstract class EventAction {

	public abstract void perform(BaseEvent e);
}
