/*
 * Wraps a ColumnarView chart. Params from the script or the model go to the view together with a
 * size. Width and height are the model's dimensions resolved against the parent's last content
 * size, then converted to actual pixels by the sandbox scale. They are set before setDatas so the
 * data is drawn at that size. The frame pass repeats all of this whenever params are stored.
 */
package com.hp.marykay.mycustomer.widget;

import android.view.View;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.marykay.mycustomer.model.ColumnarModel;
import com.hp.marykay.mycustomer.view.ColumnarView;

/**
 * 柱状图接口
 */
public class ColumnarWidget extends AbstractUIWidget<ColumnarModel> implements ColumnarWidgetDelegate {


    private ColumnarView view;

    @Override
    public View innerView() {
        return view;
    }

    public ColumnarWidget(ColumnarModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
        view = new ColumnarView(RuntimeContext.getContext());
    }


    /**
     * The params are stored, so later frame passes redraw with them. lastParentContentSize must be
     * non-null here or the call throws NullPointerException.
     */
    protected void _LUA_setParams(Object value) {
        model.setParams(value);
        view.width = (int) model.width.getValue(lastParentContentSize.width);
        view.heigth = (int) model.height.getValue(lastParentContentSize.height);
        view.width = pageSandbox.getAppSandbox().scale.getActualLength(view.width);
        view.heigth = pageSandbox.getAppSandbox().scale.getActualLength(view.heigth);
        view.setDatas(value);
    }

    @Override
    protected void applyViewFrame(View contentView, ERect actualRect) {
        // The base frame logic is applied to this widget's own view, whatever contentView is
        // passed in.
        super.applyViewFrame(view, actualRect);
        if(model.getParams() != null){
            view.width = (int) model.width.getValue(lastParentContentSize.width);
            view.heigth = (int) model.height.getValue(lastParentContentSize.height);
            view.width = pageSandbox.getAppSandbox().scale.getActualLength(view.width);
            view.heigth = pageSandbox.getAppSandbox().scale.getActualLength(view.heigth);
            view.setDatas(model.getParams());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this innerView returns null.
        this.view = null;
    }

}
