package com.hp.marykay.scenecamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Photo preview of the scene camera. A new picture is scaled to cover the view and centred; the
 * user can then drag it and pinch-zoom it (up to four times), always keeping the view covered.
 */
public class ZoomImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    /**
     * Picture to view transform; null only while the ImageView constructor runs.
     */
    protected Matrix matrix = new Matrix();
    /**
     * Degrees the picture is turned by around its centre.
     */
    protected float rotation;
    /**
     * Zoom relative to the fitted picture, 1 right after fitting.
     */
    private float zoom = 1f;
    private float lastX, lastY;
    private ScaleGestureDetector scaleDetector;

    public ZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        fit();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /**
     * The area the picture always covers: the whole view.
     */
    protected RectF getCoverRect() {
        return new RectF(0, 0, getWidth(), getHeight());
    }

    /**
     * Draws what the view shows into a size x size canvas, e.g. the 1280 pixel square of a saved
     * picture.
     */
    public void drawScale(Canvas canvas, int size) {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0) {
            return;
        }
        float ratio = (float) size / getWidth();
        canvas.save();
        canvas.scale(ratio, ratio);
        canvas.concat(matrix);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Dragging goes on with a finger that stays down, from where that finger is.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Turns the picture by rotation, scales it to just cover the cover area and centres it there.
     */
    protected void fit() {
        Drawable drawable = getDrawable();
        if (matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF cover = getCoverRect();
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.setRotate(rotation);
        matrix.mapRect(bounds);
        float scale = Math.max(cover.width() / bounds.width(), cover.height() / bounds.height());
        matrix.postTranslate(-bounds.centerX(), -bounds.centerY());
        matrix.postScale(scale, scale);
        matrix.postTranslate(cover.centerX(), cover.centerY());
        zoom = 1f;
        setImageMatrix(matrix);
    }

    /**
     * Moves the picture back where it leaves part of the cover area uncovered, then shows it.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        RectF cover = getCoverRect();
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        float dx = 0, dy = 0;
        if (rect.left > cover.left) {
            dx = cover.left - rect.left;
        } else if (rect.right < cover.right) {
            dx = cover.right - rect.right;
        }
        if (rect.top > cover.top) {
            dy = cover.top - rect.top;
        } else if (rect.bottom < cover.bottom) {
            dy = cover.bottom - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }
}
