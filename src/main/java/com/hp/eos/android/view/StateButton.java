/*
 * Android Button that takes three background drawables (normal, focused, pressed) and wraps them
 * in a StateListDrawable, which picks an image from the button's current state. The static builder
 * can also be used alone. When SystemConfig.isDebug is set, every draw pass adds a blue outline
 * around the button.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.hp.eos.android.conf.SystemConfig;

/** 
 * Button whose background image follows its pressed, focused and enabled
 * states. Draws an outline around itself in debug mode.
 */
public class StateButton extends Button {

    /**
     * Shared by every dispatchDraw call and set up once in each constructor as an opaque blue
     * 5-pixel stroke.
     */
    Paint paint = new Paint();

    private int width = 5;
    private int color = 0xFF0000FF;

    public StateButton (Context context) {
        super(context);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
    }
    
    /**
     * StateListDrawable uses the first entry whose states match, so the order decides the image. A
     * pressed, enabled button takes the first entry (pressed). An enabled, focused button takes
     * focused. Any other enabled button takes normal. A disabled, focused button falls to
     * FOCUSED_STATE_SET (focused). Any other disabled button reaches the empty set (normal).
     */
    public static StateListDrawable createBackgroundDrawable(Drawable normal, Drawable focused, Drawable pressed) {
        StateListDrawable d = new StateListDrawable();
        d.addState(PRESSED_ENABLED_STATE_SET, pressed);
        d.addState(ENABLED_FOCUSED_STATE_SET, focused);
        d.addState(ENABLED_STATE_SET, normal);
        d.addState(FOCUSED_STATE_SET, focused);
        d.addState(EMPTY_STATE_SET, normal);
        return d;
    }

    /**
     * Builds the state list, installs it as the background and returns it so the caller can change
     * it later.
     */
    public StateListDrawable setBackgroundDrawable(Drawable normal, Drawable focused, Drawable pressed) {
        StateListDrawable d = createBackgroundDrawable(normal, focused, pressed);
        setBackgroundDrawable(d);
        return d;
    }
    
    public StateButton (Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sets the same paint as the one-argument constructor, so XML-inflated buttons draw the
        // same outline.
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The outline is drawn after the children, so it sits on top of the content.
        super.dispatchDraw(canvas);
        if(SystemConfig.isDebug) {
            // The rectangle is inset one pixel from each edge so the stroke stays inside the view.
            canvas.drawRect(1, 1, this.getWidth()-1, this.getHeight()-1, paint);
        }
    }

}
