/*
 * Shared touch listener that returns true for every event, which consumes the touch so the view's
 * own touch handling and its clicks do not run.
 */
package com.hp.marykay.scenecamera.lstns;

import android.view.MotionEvent;
import android.view.View;

public class AlwaysIgnoreTouchListener implements View.OnTouchListener{
    
    private static AlwaysIgnoreTouchListener instance;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Builds the instance on the first call and returns that same object on later calls.
     */
    public static AlwaysIgnoreTouchListener get() {
        if(instance == null) {
            instance = new AlwaysIgnoreTouchListener();
        }
        return instance;
    }

}
