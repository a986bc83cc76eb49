package com.hp.marykay.plugin;

import com.hp.eos.android.delegate.Delegate;

/**
 * Plugin manager delegate; the widget adds no operations of its own.
 */
public interface PluginManageWidgetDelegate extends Delegate {
}
