/*
 * Checked exception whose message names a configuration item that could not be found.
 */
package com.hp.eos.android.conf;

public class ConfigurationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String configItem) {
		super("Unable to find the config item: " + configItem);
	}
	
}
