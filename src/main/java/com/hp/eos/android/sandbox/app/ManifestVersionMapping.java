package com.hp.eos.android.sandbox.app;

/**
 * Gives the installed version of an app.
 */
public interface ManifestVersionMapping {

	/**
	 * Returns null when no app with this id is installed.
	 */
	String getVersion(String appId);
}
