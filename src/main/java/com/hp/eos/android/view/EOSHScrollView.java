/*
 * A HorizontalScrollView that draws a blue outline after its children, but only while
 * SystemConfig.isDebug is set.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.hp.eos.android.conf.SystemConfig;

public class EOSHScrollView extends HorizontalScrollView {


    Paint paint = new Paint();
    private int width = 5;
    private int color = Color.BLUE;

    public EOSHScrollView(Context context) {
        super(context);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
    }

    public EOSHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (SystemConfig.isDebug) {
            // The rectangle sits 1 px inside each edge, and the 5 px stroke is centred on it, so
            // half of the stroke falls on each side of that line.
            canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
        }
    }
}
