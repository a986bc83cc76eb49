package com.hp.marykay.mycustomer.widget;

import com.hp.eos.android.delegate.Delegate;

/**
 * Move-up panel operations exposed to the page scripts.
 */
public interface MoveUpWidgetDelegate extends Delegate {

	/**
	 * Switches the panel to the given state.
	 */
	public void _LUA_switch(int type);

	public void _LUA_setOnchange(Object value);
}
