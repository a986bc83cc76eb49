/*
 * A container that hosts its children in a MyLayout. Section-list children become pages that the
 * layout switches between, other children go into the base view, and an optional header widget
 * built from a script map fills the layout's header. Header height, kept height and change
 * callbacks are read from the model when the view is created. The later script setters only store
 * values, so they reach the layout only through a new view creation or, for headerHeight, a new
 * header build. _LUA_switch hands page switching to the layout.
 */
package com.hp.marykay.mycustomer.widget;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.android.widget.SectionListWidget;
import com.hp.eos.android.widget.ViewWidget;
import com.hp.marykay.mycustomer.model.MoveUpModel;
import com.hp.marykay.mycustomer.view.MyLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MoveUpWidget extends ViewWidget<MoveUpModel> implements MoveUpWidgetDelegate {
    /**
     * 父布局
     */
    MyLayout mylayout;

    public MoveUpWidget(MoveUpModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    @Override
    protected void onCreateView(Context context) {
        // innerView may already have built the layout, so it is created only once.
        if (mylayout == null)
            mylayout = new MyLayout(context);
        final ScreenScale scale = getPageSandbox().getAppSandbox().scale;

        List<SectionListWidget> list = new ArrayList<SectionListWidget>();
        AbsListView.LayoutParams fl = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, scale.getActualLength(
                model.headerKeep));
        // The first section list gets an empty header view. Each later one gets an empty header
        // whose height is headerKeep in pixels. Every child has its view created before it is
        // used.
        for (AbstractUIWidget<?> kidWidget : subitems) {
            if (kidWidget instanceof SectionListWidget) {
                if (list.size() == 0) {
                    ((SectionListWidget) kidWidget).setHeadView(new LinearLayout(RuntimeContext.getRootActivity()));
                } else {
                    LinearLayout a = new LinearLayout(RuntimeContext.getRootActivity());
                    a.setLayoutParams(fl);
                    ((SectionListWidget) kidWidget).setHeadView(a);
                }
                kidWidget.createView();
                list.add((SectionListWidget) kidWidget);
            } else {
                kidWidget.createView();
                view.addView(kidWidget.innerView());
            }
        }
        if (model.header != null)
            initHeader();

        // Example: headerHeight 200 and headerKeep 50 give the layout 150 units as header height
        // and 50 as kept height, each converted to pixels.
        mylayout.setHeaderHeigth(scale.getActualLength(model.headerHeight - model.headerKeep));
        mylayout.setWidget(this);
        mylayout.setKeepHeigth(scale.getActualLength(model.headerKeep));
        // The first section list becomes current. With no section lists, no pages or callbacks are
        // set.
        if (list.size() > 0) {
            mylayout.setPages(list, model.onchange, model.onWillChange);
            mylayout.setCurrentList(list.get(0));
        }

    }

    @Override
    protected void applyViewFrame(View contentView, ERect actualRect) {
        super.applyViewFrame(contentView, actualRect);
    }

    @Override
    public View innerView() {
        if (mylayout == null)
            mylayout = new MyLayout(RuntimeContext.getRootActivity());
        return mylayout;
    }

    public void _LUA_setHeader(Object value) {
        model.header = value;
        if (model.header != null)
            initHeader();
    }

    /**
     * Builds the header widget from the map and measures it against the content width and
     * headerHeight. Any previous header view is replaced. A header that is not a map is ignored.
     * mylayout and contentRect must both be set.
     */
    public void initHeader() {
        if (model.header instanceof Map) {
            AbstractUIWidget<?> headView = WidgetFactory.createWidget(ModelDataFactory.parse((Map) model.header), pageSandbox);
            ESize size = new ESize(contentRect.getSize().width, model.headerHeight);
            ERect rect = headView.measureRect(size);
            headView.currentRect = rect;
            headView.createView();
            headView.reloadRect();
            mylayout.header.removeAllViews();
            mylayout.header.addView(headView.innerView());
        }
    }

    public void _LUA_setHeaderHeight(Float value) {
        // Stored only. It is read at the next view creation or header build.
        model.headerHeight = value;
    }

    public void _LUA_setHeaderKeep(Float value) {
        // Stored only. It reaches the layout at the next view creation.
        model.headerKeep = value;
    }

    @Override
    public void _LUA_setOnchange(Object value) {
        // Stored only. The layout received the callback value when pages were set at view
        // creation, so this new value is not passed to it here.
        this.model.onchange = value;
    }

    public void _LUA_setOnwillchange(Object value) {
        this.model.onWillChange = value;
    }

    @Override
    public void _LUA_switch(final int type) {
        // The switch is posted to a shared handler, so it runs later, on that handler's thread,
        // and mylayout is read at that time.
        PageContainerActivity.utilsHandler.post(new Runnable() {

            @Override
            public void run() {
                mylayout.switch_(type);
            }
        });
    }


}
