package com.hp.marykay.mycustomer.widget;

import com.hp.eos.android.delegate.Delegate;

/**
 * Calendar picker delegate shared by the date, time and date-time pickers; the widgets add no operations of their own.
 */
public interface CalendarDateWidgetDelegate extends Delegate {
}
