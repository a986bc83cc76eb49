/*
 * Broadcast event under the keyboard-rect-will-change key. It hands Lua the keyboard rectangle,
 * converted by the sandbox scale that belongs to the Lua state given through setCurrentState.
 */
package com.hp.eos.android.event.notification;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;
import com.hp.eos.luajava.PackedArray;

public class KeyboardRectWillChangedEvent extends BroadcastEvent implements LuaTableCompatibleState {

    private LuaState state;

    ERect e = null;
    ERect rect;

    public KeyboardRectWillChangedEvent(ERect rect) {
        super(EventConstants.EventKeyKeyboardRectWillChangedEvent);
        this.rect = rect;
    }

    /**
     * Needs setCurrentState first to find the sandbox. Without a sandbox the last converted rect
     * is reused, and an empty ERect is used when no rect exists yet.
     */
    public PackedArray getRect() {
        AppSandbox as = OSUtils.getSandbox(this.state);
        if (as != null) {
            e = as.scale.getRefRect(rect);
        }

        if (e == null) {
            e = new ERect();
        }

        return new PackedArray(e.x, e.y, e.width, e.height);
    }

    @Override
    public void setCurrentState(LuaState state) {
        this.state = state;
    }
}
