package com.hp.marykay.channel.view;

import com.hp.eos.android.delegate.Delegate;

/**
 * Advertisement bar operations exposed to the page scripts.
 */
public interface AdvertisementWidgetDelegate extends Delegate {

	/**
	 * Replaces the shown advertisements.
	 * 
	 * @param data a JSON array string or a list of maps
	 */
	public void reloadData(Object data);
}
