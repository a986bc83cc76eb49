package com.hp.marykay.channel.view;

import com.hp.eos.android.delegate.Delegate;

/**
 * Video list operations exposed to the page scripts.
 */
public interface VideoListWidgetDelegate extends Delegate {

	/**
	 * Replaces the listed videos.
	 * 
	 * @param data a JSON array string or a list of maps
	 */
	public void reloadData(Object data);
}
