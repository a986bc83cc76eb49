package com.hp.eos.android.event;

import com.hp.eos.android.data.AppContext;

/**
 * Page callbacks. Each may throw LuaErrorException, so callers must handle a failure at every
 * stage.
 */
public interface PageLifecycle {

    /**
     * Receives the page's context; this is the only callback given an argument.
     */
    void onCreated(AppContext pageContext) throws LuaErrorException;
    
    void onLoaded() throws LuaErrorException;
    
    void onReady() throws LuaErrorException;
    
    void onIdle() throws LuaErrorException;
    
    void onNew() throws LuaErrorException;
    
    /**
     * Called when the current page is destroyed.
     */
    void onDestroy() throws LuaErrorException;
    
    /**
     * Handler for the Android system navigation back button event.
     * 
     * @return  true if the current page was removed by the callback function. 
     */
    boolean onNavBack() throws LuaErrorException;

    void onSwipeUp() throws LuaErrorException;

    void onSwipeDown() throws LuaErrorException;

    void onSwipeLeft() throws LuaErrorException;

    void onSwipeRight() throws LuaErrorException;

    void onFronted() throws LuaErrorException;

}
