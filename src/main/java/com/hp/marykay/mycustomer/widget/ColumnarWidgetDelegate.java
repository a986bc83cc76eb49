package com.hp.marykay.mycustomer.widget;

import com.hp.eos.android.delegate.Delegate;

/**
 * Chart view delegate; the widget adds no operations of its own.
 */
public interface ColumnarWidgetDelegate extends Delegate {
}
