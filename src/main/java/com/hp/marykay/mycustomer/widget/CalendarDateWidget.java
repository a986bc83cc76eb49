/*
 * Wraps a MyCalendar_Date view for scripts. _LUA_setShowparams stores any value in the model, but
 * only a HashMap reaches the view, as its nested "date" map plus its "success" entry. The frame
 * pass adds nothing to the base logic, so stored params are not re-applied here.
 */
package com.hp.marykay.mycustomer.widget;

import android.view.View;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.marykay.mycustomer.model.CalendarModel;
import com.hp.marykay.mycustomer.view.MyCalendar_Date;

import java.util.HashMap;

/**
 * 日期选择
 */
public class CalendarDateWidget extends AbstractUIWidget<CalendarModel> implements CalendarDateWidgetDelegate {

	private MyCalendar_Date view;

	@Override
	public View innerView() {
		return view;
	}

	public CalendarDateWidget(CalendarModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
		view = new MyCalendar_Date(RuntimeContext.getContext());
	}

	@UIThread
	public void _LUA_setShowparams(Object value) {
		model.setParams(value);
		if (value instanceof HashMap) {
			// The "date" entry must itself be a HashMap or null, or the cast throws
			// ClassCastException.
			view.setData((HashMap) ((HashMap) value).get("date"), ((HashMap) value).get("success"));
		}
	}

	@Override
	protected void applyViewFrame(View contentView, ERect actualRect) {
		super.applyViewFrame(contentView, actualRect);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After this innerView returns null.
		this.view = null;
	}
}
