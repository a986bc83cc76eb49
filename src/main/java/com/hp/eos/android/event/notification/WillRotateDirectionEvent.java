/*
 * Broadcast event under the rotation key that exposes the direction string to Lua; setCurrentState
 * keeps nothing because no Lua state is needed.
 */
package com.hp.eos.android.event.notification;

import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

public class WillRotateDirectionEvent extends BroadcastEvent implements LuaTableCompatibleState {

    public String mDirection;

    public WillRotateDirectionEvent(String direction) {
        super(EventConstants.EventKeyWillRotateDirection);
        this.mDirection = direction;
    }

    @Override
    public void setCurrentState(LuaState state) {
    }

    public String getDirection() {
        return this.mDirection;
    }
}
