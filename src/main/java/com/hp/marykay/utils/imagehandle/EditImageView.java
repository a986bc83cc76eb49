package com.hp.marykay.utils.imagehandle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a bitmap fitted into the view (the base matrix) with the user's changes on top (the
 * supplementary matrix), and the crop rectangle of a HighlightView, which the user moves and
 * resizes by touch.
 */
public class EditImageView extends ImageView {

	protected final Matrix baseMatrix = new Matrix();
	protected final Matrix suppMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	private Bitmap bitmap;

	private HighlightView highlightView;
	private int motionEdge = HighlightView.GROW_NONE;
	private float lastX, lastY;

	public EditImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Shows bitmap fitted into the view; resetSupp also drops the user's changes.
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		this.bitmap = bitmap;
		setImageBitmap(bitmap);
		computeBaseMatrix();
		if (resetSupp) {
			suppMatrix.reset();
		}
		applyMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		computeBaseMatrix();
		applyMatrix();
	}

	private void computeBaseMatrix() {
		baseMatrix.reset();
		if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
			baseMatrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, getWidth(), getHeight()),
					ScaleToFit.CENTER);
		}
	}

	/**
	 * The zoom the user added to the fitted bitmap; 1 without changes.
	 */
	public float getScale() {
		float[] values = new float[9];
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Moves the bitmap to the middle along an axis where it is smaller than the view, or against
	 * the view's edge where it leaves a gap.
	 */
	public void center(boolean horizontal, boolean vertical) {
		if (bitmap == null) {
			return;
		}
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		displayMatrix.mapRect(rect);
		float deltaX = 0, deltaY = 0;
		if (horizontal) {
			if (rect.width() < getWidth()) {
				deltaX = (getWidth() - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < getWidth()) {
				deltaX = getWidth() - rect.right;
			}
		}
		if (vertical) {
			if (rect.height() < getHeight()) {
				deltaY = (getHeight() - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < getHeight()) {
				deltaY = getHeight() - rect.bottom;
			}
		}
		suppMatrix.postTranslate(deltaX, deltaY);
		applyMatrix();
	}

	/**
	 * The matrix that fits the bitmap into the view.
	 */
	public Matrix getBasMatrix() {
		return baseMatrix;
	}

	public void setup(HighlightView highlightView) {
		this.highlightView = highlightView;
		highlightView.setMatrix(displayMatrix);
		invalidate();
	}

	protected void applyMatrix() {
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		setImageMatrix(displayMatrix);
		if (highlightView != null) {
			highlightView.setMatrix(displayMatrix);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (highlightView != null) {
			highlightView.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (highlightView == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				motionEdge = highlightView.getHit(event.getX(), event.getY());
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (motionEdge != HighlightView.GROW_NONE) {
					highlightView.handleMotion(motionEdge, event.getX() - lastX, event.getY() - lastY);
					lastX = event.getX();
					lastY = event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				motionEdge = HighlightView.GROW_NONE;
				break;
			default:
				break;
		}
		return true;
	}
}
