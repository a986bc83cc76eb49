/*
 * A FrameLayout that can cut its four corners away, with a radius set through setCornerRadius,
 * before its children draw. It draws a blue outline in debug mode. Its LayoutParams place a child
 * by size and top-left offset only.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.hp.eos.android.conf.SystemConfig;

public class EOSLayout extends FrameLayout implements BorderInterFace {

    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int width = 5;
    private int color = Color.BLUE;
    /**
     * Zero means no rounding; setCornerRadius sets both radii to the same value.
     */
    private int roundWidth = 0;
    private int roundHeight = 0;
    private Path mPath;

    public EOSLayout(Context context) {
        super(context);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(width);
        mPaint.setStyle(Paint.Style.STROKE);
        // This xfermode is set only in the one-argument constructor.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        mPath = new Path();
    }

    public EOSLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(width);
        mPaint.setStyle(Paint.Style.STROKE);
        mPath = new Path();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The clip is set before super.dispatchDraw, so both the children and the debug outline
        // are cut at the corners.
        if (roundWidth != 0) {
            drawRadius(canvas, mPath);
        }

        super.dispatchDraw(canvas);
        if (SystemConfig.isDebug) {
            canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, mPaint);
        }
    }

    @Override
    public void setCornerRadius(int radius) {
        roundHeight = radius;
        roundWidth = radius;
    }

    /**
     * 设置圆角
     */
    private void drawRadius(Canvas canvas, Path mPath) {
        // Adds one region per corner, bounded by two edges and a quarter arc. With radius 10, the
        // top-left region runs (0,10), (0,0), (10,0), then along the arc of oval (0,0,20,20) from
        // its top point back to (0,10). DIFFERENCE removes these regions from the canvas clip.
        mPath.moveTo(0, roundHeight);
        mPath.lineTo(0, 0);
        mPath.lineTo(roundWidth, 0);
        mPath.arcTo(new RectF(0, 0, roundWidth * 2, roundHeight * 2), -90, -90);

        mPath.moveTo(getWidth(), roundHeight);
        mPath.lineTo(getWidth(), 0);
        mPath.lineTo(getWidth() - roundWidth, 0);
        mPath.arcTo(new RectF(getWidth() - roundWidth * 2, 0, getWidth(), roundHeight * 2 + 0), -90, 90);

        mPath.moveTo(getWidth() - roundWidth, getHeight());
        mPath.lineTo(getWidth(), getHeight());
        mPath.lineTo(getWidth(), getHeight() - roundHeight);
        mPath.arcTo(new RectF(getWidth() - roundWidth * 2, getHeight() - roundHeight * 2, getWidth(), getHeight()), 0, 90);

        mPath.moveTo(0, getHeight() - roundHeight);
        mPath.lineTo(0, getHeight());
        mPath.lineTo(roundWidth, getHeight());
        mPath.arcTo(new RectF(0, getHeight() - roundHeight * 2, roundWidth * 2 + 0, getHeight()), 90, 90);
        mPath.close();

        canvas.clipPath(mPath, Region.Op.DIFFERENCE);
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {

        /**
         * Sizes and offsets are cut to int, so 10.7 becomes 10. With NO_GRAVITY, a FrameLayout
         * places the child at its left and top margins.
         */
        public LayoutParams(float width, float height, float left, float top) {
            super((int) width, (int) height);
            gravity = Gravity.NO_GRAVITY;
            setMargins((int) left, (int) top, 0, 0);
        }
    }

}
