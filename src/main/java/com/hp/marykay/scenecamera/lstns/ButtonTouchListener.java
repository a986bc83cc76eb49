/*
 * Swaps an ImageButton's drawable to the pressed image on ACTION_DOWN and back to the normal image
 * on ACTION_UP. It returns false so the button still handles the touch and fires its click
 * listener.
 */
package com.hp.marykay.scenecamera.lstns;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class ButtonTouchListener implements View.OnTouchListener {
    
    private int normal;
    private int pressed;

    public ButtonTouchListener(int normal, int pressed) {
        this.normal = normal;
        this.pressed = pressed;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only works on ImageButton views; any other view makes this cast throw.
        ImageButton button = (ImageButton)v;
        if(event.getAction()== MotionEvent.ACTION_DOWN) {
            button.setImageResource(pressed);
        } else if(event.getAction()==MotionEvent.ACTION_UP) {
            button.setImageResource(normal);
        }
        return false;
    }
}
