package com.hp.eos.view.refreshable;

/**
 * Direction in which a refreshable view scrolls, and so the direction of the pull.
 */
public enum Orientation {
	VERTICAL, HORIZONTAL
}
