package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.Delegate;

/**
 * Toolbar operations scripts can call to change its items.
 */
public interface ToolBarWidgetDelegate extends Delegate {

	/**
	 * @param map
	 *            the item as a map of its keys (label, image, onclick, width...)
	 */
	public void addChild(Object map);

	public void removeAllChildren();

	public void removeChildAt(int index);

	/**
	 * Replaces the item at index with the item given as JSON.
	 */
	public void update_index(String json, int index);
}
