/*
 * Declares the scroll view operations scripts reach through Delegate; of these, only closeDragDown
 * is marked to run on the UI thread.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.luajava.PackedArray;

/**
 * Scroll view operations scripts can call: offsets, paging, touch handlers, deceleration and
 * closing the pull-to-refresh header.
 */
public interface ScrollViewWidgetDelegate extends Delegate {

	public boolean scrollX(float value);

	public boolean scrollY(float value);

	public void setContentOffset(float x, float y);

	public void setContentOffset(float x, float y, boolean animated);

	/**
	 * The offset comes back as one PackedArray rather than two values, so a script gets x and y in
	 * a single call.
	 */
	public PackedArray getContentOffset();

	public void fullScroll(int direction);

	public String getDirection();

	public Object getPrototype();

	/**
	 * Each touch handler is typed Object and has a matching getter, so a script can read back the
	 * handler it set.
	 */
	public void setOnTouchDown(Object ontouchdown);

	public Object getOnTouchDown();

	public void setOnTouchMove(Object ontouchmove);

	public Object getOnTouchMove();

	public void setOnTouchUp(Object ontouchup);

	public Object getOnTouchUp();

	public void pageScroll(int direction);

	public void setDecelerationEnabled(boolean decelerationEnabled);

	public boolean getDecelerationEnabled();

	@UIThread
	public void closeDragDown();
}
