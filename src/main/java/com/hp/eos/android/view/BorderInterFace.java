package com.hp.eos.android.view;

/**
 * A view that clips itself and its children to rounded corners.
 */
public interface BorderInterFace {

	/**
	 * @param radius
	 *            corner radius in pixels; 0 turns the clipping off
	 */
	void setCornerRadius(int radius);
}
