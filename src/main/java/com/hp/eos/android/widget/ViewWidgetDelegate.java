package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.Delegate;

import java.util.List;

/**
 * Operations scripts can call on a container view to manage its children.
 */
public interface ViewWidgetDelegate extends Delegate {

	public void _LUA_removeAllChildren();

	/**
	 * @param child
	 *            the child widget, or the item id of the child
	 */
	public void removeChild(Object child);

	public void removeChildAt(int idx);

	public List<AbstractUIWidget<?>> listChildren();
}
