package com.hp.marykay.channel.view;

import com.hp.eos.android.delegate.Delegate;

/**
 * Download management operations exposed to the page scripts.
 */
public interface ManagementWidgetDelegate extends Delegate {

	/**
	 * Loads the stored download tasks.
	 * 
	 * @param tasks a list of task maps
	 * @return false when tasks is null
	 */
	public boolean setTasks(Object tasks);
}
