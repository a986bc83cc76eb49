/*
 * Stand-in for net.sourceforge.zbar.Config of the ZBar Android SDK (the served build needs
 * Android-only native libraries). Holds the configuration numbers the project passes to
 * ImageScanner.setConfig.
 */
package net.sourceforge.zbar;

public class Config {

	/** Scan density along x: 0 skips horizontal scanning, any other value scans rows. */
	public static final int X_DENSITY = 0x100;

	/** Scan density along y: 0 skips vertical scanning, any other value scans columns. */
	public static final int Y_DENSITY = 0x101;

	static final int ENABLE = 0;

	private Config() {
	}
}
