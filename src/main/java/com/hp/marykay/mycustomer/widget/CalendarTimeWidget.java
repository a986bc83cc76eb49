/*
 * Wraps a MyCalendar_Time view as a script-driven widget, created in the constructor. A map's
 * "date" value, turned into text, and its "success" entry are handed to the view. They come from
 * params kept in the model on each frame pass, or from _LUA_setShowparams, which replaces them for
 * good. onDestroy drops the view reference.
 */
package com.hp.marykay.mycustomer.widget;

import android.view.View;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.marykay.mycustomer.model.CalendarTimeModel;
import com.hp.marykay.mycustomer.view.MyCalendar_Time;

import java.util.HashMap;

/**
 * 日历控件
 */
public class CalendarTimeWidget extends AbstractUIWidget<CalendarTimeModel> implements CalendarDateWidgetDelegate {

    private MyCalendar_Time view;

    @Override
    public View innerView() {
        return view;
    }

    public CalendarTimeWidget(CalendarTimeModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
        view = new MyCalendar_Time(RuntimeContext.getContext());
    }

    @UIThread
    public void _LUA_setShowparams(Object value) {
        if (value instanceof HashMap) {
            // The script's params supersede the model's, so a frame pass no longer re-applies those.
            model.setParams(null);
            // A missing "date" key reaches the view as the text "null", because null + "" gives
            // that string. Non-map values are ignored entirely.
            view.setData(((HashMap) value).get("date") + "", ((HashMap) value).get("success"));
        }
    }

    @Override
    protected void applyViewFrame(View contentView, ERect actualRect) {
        super.applyViewFrame(contentView, actualRect);
        // Each frame pass re-applies the model's params, until _LUA_setShowparams clears them.
        if (model.getParams() != null) {
            Object object = model.getParams();
            if (object instanceof HashMap) {
                // Each pass passes the same stored map again, so the view gets setData once per
                // frame change while params remain.
                view.setData(((HashMap) object).get("date") + "", ((HashMap) object).get("success"));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any call that reaches the view after this throws NullPointerException.
        this.view = null;
    }
}
