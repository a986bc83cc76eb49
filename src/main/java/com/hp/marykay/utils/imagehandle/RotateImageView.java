package com.hp.marykay.utils.imagehandle;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Shows a bitmap that the user drags with one finger and turns and zooms with two.
 */
public class RotateImageView extends EditImageView {

	private float lastX, lastY;
	private float lastAngle, lastDistance;

	public RotateImageView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if (event.getPointerCount() == 2) {
					lastAngle = angle(event);
					lastDistance = distance(event);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Dragging goes on with a finger that stays down, from where that finger is.
				int remaining = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(remaining);
				lastY = event.getY(remaining);
				break;
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() >= 2) {
					float angle = angle(event);
					float distance = distance(event);
					float midX = (event.getX(0) + event.getX(1)) / 2;
					float midY = (event.getY(0) + event.getY(1)) / 2;
					suppMatrix.postRotate(angle - lastAngle, midX, midY);
					if (lastDistance > 0) {
						suppMatrix.postScale(distance / lastDistance, distance / lastDistance, midX, midY);
					}
					lastAngle = angle;
					lastDistance = distance;
				} else {
					suppMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					lastX = event.getX();
					lastY = event.getY();
				}
				applyMatrix();
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Direction from the first to the second finger, in degrees.
	 */
	private float angle(MotionEvent event) {
		return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
	}

	private float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
