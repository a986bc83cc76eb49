package com.hp.marykay.utils.imagehandle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The crop rectangle over an EditImageView, kept in bitmap coordinates. Outside it the picture is
 * dimmed while it has the focus; dragging inside moves it, dragging an edge resizes it, always
 * within the bitmap.
 */
public class HighlightView {

	static final int GROW_NONE = 1;
	static final int GROW_LEFT_EDGE = 1 << 1;
	static final int GROW_RIGHT_EDGE = 1 << 2;
	static final int GROW_TOP_EDGE = 1 << 3;
	static final int GROW_BOTTOM_EDGE = 1 << 4;
	static final int MOVE = 1 << 5;

	/**
	 * How near an edge, in screen pixels, a touch grabs it.
	 */
	private static final float HYSTERESIS = 20f;
	/**
	 * The smallest crop side, in bitmap pixels.
	 */
	private static final float MIN_SIZE = 25f;

	private final EditImageView view;
	private final Matrix matrix = new Matrix();
	private Rect imageRect;
	private RectF cropRect;
	private boolean circle;
	private boolean maintainAspectRatio;
	private float aspectRatio;
	private boolean focused;

	private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public HighlightView(EditImageView view) {
		this.view = view;
		dimPaint.setColor(0x7F000000);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(3f);
		outlinePaint.setColor(Color.WHITE);
	}

	/**
	 * @param m bitmap to screen transform of the view
	 * @param imageRect the bitmap's bounds
	 * @param cropRect the first crop, in bitmap coordinates
	 * @param circle outline a circle inside the rectangle instead of the rectangle
	 * @param maintainAspectRatio keep the crop's width to height ratio while resizing
	 */
	public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle, boolean maintainAspectRatio) {
		this.matrix.set(m);
		this.imageRect = new Rect(imageRect);
		this.cropRect = new RectF(cropRect);
		this.circle = circle;
		this.maintainAspectRatio = circle || maintainAspectRatio;
		this.aspectRatio = cropRect.width() / cropRect.height();
	}

	public void setFocus(boolean focused) {
		this.focused = focused;
	}

	/**
	 * The crop in bitmap pixels.
	 */
	public Rect getCropRect() {
		return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
	}

	void setMatrix(Matrix m) {
		matrix.set(m);
	}

	private RectF screenRect() {
		RectF rect = new RectF(cropRect);
		matrix.mapRect(rect);
		return rect;
	}

	void draw(Canvas canvas) {
		if (cropRect == null) {
			return;
		}
		RectF rect = screenRect();
		Path hole = new Path();
		if (circle) {
			hole.addCircle(rect.centerX(), rect.centerY(), rect.width() / 2, Path.Direction.CW);
		} else {
			hole.addRect(rect, Path.Direction.CW);
		}
		if (focused) {
			Path dim = new Path(hole);
			dim.setFillType(Path.FillType.EVEN_ODD);
			dim.addRect(0, 0, view.getWidth(), view.getHeight(), Path.Direction.CW);
			canvas.drawPath(dim, dimPaint);
		}
		canvas.drawPath(hole, outlinePaint);
	}

	/**
	 * Which edges a touch at x, y (screen) grabs, MOVE inside the crop, or GROW_NONE.
	 */
	int getHit(float x, float y) {
		if (cropRect == null) {
			return GROW_NONE;
		}
		RectF r = screenRect();
		int edge = GROW_NONE;
		boolean verticalCheck = y >= r.top - HYSTERESIS && y < r.bottom + HYSTERESIS;
		boolean horizontalCheck = x >= r.left - HYSTERESIS && x < r.right + HYSTERESIS;
		if (Math.abs(r.left - x) < HYSTERESIS && verticalCheck) {
			edge |= GROW_LEFT_EDGE;
		}
		if (Math.abs(r.right - x) < HYSTERESIS && verticalCheck) {
			edge |= GROW_RIGHT_EDGE;
		}
		if (Math.abs(r.top - y) < HYSTERESIS && horizontalCheck) {
			edge |= GROW_TOP_EDGE;
		}
		if (Math.abs(r.bottom - y) < HYSTERESIS && horizontalCheck) {
			edge |= GROW_BOTTOM_EDGE;
		}
		if (edge == GROW_NONE && r.contains(x, y)) {
			edge = MOVE;
		}
		return edge;
	}

	/**
	 * Moves or resizes the crop by a screen distance.
	 */
	void handleMotion(int edge, float dx, float dy) {
		RectF r = screenRect();
		// Screen pixels to bitmap pixels.
		float xDelta = dx * (cropRect.width() / r.width());
		float yDelta = dy * (cropRect.height() / r.height());
		if (edge == MOVE) {
			moveBy(xDelta, yDelta);
		} else {
			growBy(edge, xDelta, yDelta);
		}
		view.invalidate();
	}

	private void moveBy(float dx, float dy) {
		cropRect.offset(dx, dy);
		// Pushed back inside the bitmap.
		cropRect.offset(Math.max(0, imageRect.left - cropRect.left), Math.max(0, imageRect.top - cropRect.top));
		cropRect.offset(Math.min(0, imageRect.right - cropRect.right), Math.min(0, imageRect.bottom - cropRect.bottom));
	}

	/**
	 * Moves the grabbed edges; the opposite edges stay. A change that would leave the bitmap or go
	 * below the smallest size is not made.
	 */
	private void growBy(int edge, float dx, float dy) {
		RectF r = new RectF(cropRect);
		boolean horizontal = (edge & (GROW_LEFT_EDGE | GROW_RIGHT_EDGE)) != 0;
		boolean vertical = (edge & (GROW_TOP_EDGE | GROW_BOTTOM_EDGE)) != 0;
		if ((edge & GROW_LEFT_EDGE) != 0) {
			r.left += dx;
		}
		if ((edge & GROW_RIGHT_EDGE) != 0) {
			r.right += dx;
		}
		if ((edge & GROW_TOP_EDGE) != 0) {
			r.top += dy;
		}
		if ((edge & GROW_BOTTOM_EDGE) != 0) {
			r.bottom += dy;
		}
		if (maintainAspectRatio) {
			if (horizontal && (!vertical || Math.abs(dx) >= Math.abs(dy))) {
				float height = r.width() / aspectRatio;
				if ((edge & GROW_TOP_EDGE) != 0) {
					r.top = r.bottom - height;
				} else if ((edge & GROW_BOTTOM_EDGE) != 0) {
					r.bottom = r.top + height;
				} else {
					float centerY = r.centerY();
					r.top = centerY - height / 2;
					r.bottom = centerY + height / 2;
				}
			} else {
				float width = r.height() * aspectRatio;
				if ((edge & GROW_LEFT_EDGE) != 0) {
					r.left = r.right - width;
				} else if ((edge & GROW_RIGHT_EDGE) != 0) {
					r.right = r.left + width;
				} else {
					float centerX = r.centerX();
					r.left = centerX - width / 2;
					r.right = centerX + width / 2;
				}
			}
		}
		if (r.width() < MIN_SIZE || r.height() < MIN_SIZE || r.left < imageRect.left || r.top < imageRect.top
				|| r.right > imageRect.right || r.bottom > imageRect.bottom) {
			return;
		}
		cropRect.set(r);
	}
}
