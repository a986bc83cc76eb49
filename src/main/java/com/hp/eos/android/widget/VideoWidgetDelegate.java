package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;

/**
 * Playback operations scripts can call on a video.
 */
public interface VideoWidgetDelegate extends Delegate {

	@UIThread
	public void play();

	@UIThread
	public void pause();

	public void stop();

	public void seekingForward();

	public void seekingBackward();

	public void endSeeking();
}
