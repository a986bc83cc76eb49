package com.hp.marykay.channel.view;

import com.hp.eos.android.delegate.Delegate;

/**
 * Score view operations exposed to the page scripts.
 */
public interface ScoreViewWidgetDelegate extends Delegate {

	public void setData(Object data);

	public void reload();
}
