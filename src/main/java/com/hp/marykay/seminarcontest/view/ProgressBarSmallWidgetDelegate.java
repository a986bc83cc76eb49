package com.hp.marykay.seminarcontest.view;

import com.hp.eos.android.delegate.Delegate;

/**
 * Contest progress bar operations exposed to the page scripts.
 */
public interface ProgressBarSmallWidgetDelegate extends Delegate {

	public float getProgress();

	public void setProgress(float progress);

	public int getAnimationDuration();

	public void setAnimationDuration(int animationDuration);
}
