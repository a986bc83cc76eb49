/*
 * Runs a Lua function as an event action, passing the event to it and discarding any return value.
 */
package com.hp.eos.android.event.notification.action;

import com.hp.eos.android.event.notification.BaseEvent;
import com.hp.eos.luajava.LuaFunction;

public class LuaEventAction extends EventAction {
	LuaFunction script;
	
	public LuaEventAction(LuaFunction script) {
		this.script = script;
	}
	
	@Override
	public void perform(BaseEvent e) {
		script.executeWithoutReturnValue(e);
	}
}
