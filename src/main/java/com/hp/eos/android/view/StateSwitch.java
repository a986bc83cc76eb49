/*
 * Android ToggleButton with empty on and off labels, so only its background image shows its state.
 * It takes three drawables (normal, focused, pressed) and combines them into a StateListDrawable
 * that picks the image from the current pressed, focused and enabled states. When
 * SystemConfig.isDebug is set, dispatchDraw adds a blue outline around the view. The
 * drawable-building method is private, so callers go through the three-drawable
 * setBackgroundDrawable.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.hp.eos.android.conf.SystemConfig;

/** 
 * Toggle button without on/off text whose background image follows its
 * pressed, focused and enabled states. Draws an outline around itself in
 * debug mode.
 */
public class StateSwitch extends ToggleButton {

    /**
     * Set up once in each constructor as an opaque blue 5-pixel stroke and reused on every debug
     * draw.
     */
    Paint paint = new Paint();

    private int width = 5;
    private int color = 0xFF0000FF;

    public StateSwitch (Context context) {
        super(context);
        // Empty labels in both states keep the toggle from drawing text over its background image.
        setTextOff("");
        setTextOn("");
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
    }
    
    /**
     * The first matching entry wins: pressed and enabled gives pressed, enabled and focused gives
     * focused, any other enabled state gives normal, disabled and focused gives focused, and
     * everything else falls to the empty set and gives normal.
     */
    private StateListDrawable createBackgroundDrawable(Drawable normal, Drawable focused, Drawable pressed) {
        StateListDrawable d = new StateListDrawable();
        d.addState(PRESSED_ENABLED_STATE_SET, pressed);
        d.addState(ENABLED_FOCUSED_STATE_SET, focused);
        d.addState(ENABLED_STATE_SET, normal);
        d.addState(FOCUSED_STATE_SET, focused);
        d.addState(EMPTY_STATE_SET, normal);
        return d;
    }

    /**
     * Overloads the framework's one-argument setBackgroundDrawable, installs the built list and
     * returns it.
     */
    public StateListDrawable setBackgroundDrawable(Drawable normal, Drawable focused, Drawable pressed) {
        StateListDrawable d = createBackgroundDrawable(normal, focused, pressed);
        setBackgroundDrawable(d);
        return d;
    }
    
    public StateSwitch (Context context, AttributeSet attrs) {
        super(context, attrs);
        // The XML constructor clears the labels and sets up the paint just as the one-argument
        // constructor does.
        setTextOff("");
        setTextOn("");
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The outline is drawn after the children so it is not hidden by them.
        super.dispatchDraw(canvas);
        if(SystemConfig.isDebug) {
            // The rectangle is inset one pixel from each edge to keep the stroke inside the view
            // bounds.
            canvas.drawRect(1, 1, this.getWidth()-1, this.getHeight()-1, paint);
        }
    }

}
