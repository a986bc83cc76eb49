/*
 * Shows a table inflated from a layout resource. It has a left title column, a right title row
 * inside a horizontal scroll view, and a ListView of rows fed by MyRightAdapter. initData rebuilds
 * the titles, puts the title scroll view into the adapter's views map and hands that map back to
 * the title view. Script setters only store values in the model, and object values first release
 * the old one through OSUtils.unref. Nothing here redraws on a setter, so new values show after
 * the next reload.
 */
package com.hp.marykay.mycustomer.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.marykay.R;
import com.hp.marykay.mycustomer.model.TableModel;
import com.hp.marykay.mycustomer.view.table.InitRightTitle;
import com.hp.marykay.mycustomer.view.table.MyRightAdapter;
import com.hp.marykay.mycustomer.view.table.SyncHorizontalScrollView;

public class TableWidget extends AbstractUIWidget<TableModel> {
    private SyncHorizontalScrollView titleHorsv;// 标题部分水平ScrollView
    ListView content;
    public ScreenScale scale;
    private LinearLayout left_title_container;
    private LinearLayout right_title_container;
    private LinearLayout mTableView;

    public TableWidget(TableModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
        // The view is built eagerly in the constructor. super has already set model and
        // pageSandbox, which createView reads.
        createView();
    }

    @Override
    public void createView() {
        mTableView = (LinearLayout) LayoutInflater.from(RuntimeContext.getRootActivity())
                .inflate(R.layout.layout_tab_view, null);

        content = (ListView) mTableView.findViewById(R.id.content);
        left_title_container = (LinearLayout) mTableView.findViewById(R.id.left_title_container);
        right_title_container = (LinearLayout) mTableView.findViewById(R.id.right_title_container);
        titleHorsv = (SyncHorizontalScrollView) mTableView.findViewById(R.id.title_horsv);
        titleHorsv.setTag("title");
        // scale must be set before initData, which converts widths with it.
        scale = pageSandbox.getAppSandbox().scale;
        initData();
        // Resets the static scroll offset that all SyncHorizontalScrollView instances share to 0.
        SyncHorizontalScrollView.currentscroll = 0;
    }

    @Override
    protected void onReload() {
        super.onReload();

        // A reload rebuilds the titles and creates a fresh adapter from the current model values.
        initData();
    }

    public void initData() {
        iniRightTitle();
        ViewGroup.LayoutParams titlep = left_title_container.getLayoutParams();
        // The left column width is converted from model units to pixels and written into the
        // existing layout params.
        titlep.width = scale.getActualLength(model.get__left_width());
        MyRightAdapter myRightAdapter = new MyRightAdapter(this, model);

        titleHorsv.item_width = scale.getActualLength(model.get__cell_width());
        // The title scroll view joins the adapter's views map with an empty value, and that same
        // map is then given to the title view.
        myRightAdapter.views.put(titleHorsv, "");
        titleHorsv.setScrollView(myRightAdapter.views);

        content.setAdapter(myRightAdapter);
    }

    public void iniRightTitle() {// 表格名字
        // Old title views are removed before InitRightTitle gets the emptied container and this
        // widget. Nothing keeps the instance afterwards.
        right_title_container.removeAllViews();
        InitRightTitle initRightTitle = new InitRightTitle(right_title_container, this);
    }

    @Override
    public View innerView() {
        return mTableView;
    }

    public void _LUA_set__cell_data(Object __cell_data) {
        // The old value is passed to OSUtils.unref before it is replaced.
        OSUtils.unref(model.get__cell_data());
        model.set__cell_data(__cell_data);
    }

    public void _LUA_set__layout(Object __layout) {
        OSUtils.unref(model.get__layout());
        model.set__layout(__layout);
    }

    public void _LUA_set__left_data(Object __left_data) {
        OSUtils.unref(model.get__left_data());
        model.set__left_data(__left_data);
    }

    public void _LUA_set__top_data(Object __top_data) {
        OSUtils.unref(model.get__top_data());
        model.set__top_data(__top_data);
    }

    public void _LUA_set__column_count(int __column_count) {
        // Counts and sizes are plain ints and are stored without unref.
        model.set__column_count(__column_count);
    }

    public void _LUA_set__row_count(int __row_count) {
        model.set__row_count(__row_count);
    }

    public void _LUA_set__top_height(int _top_height) {
        model.set__top_height(_top_height);
    }

    public void _LUA_set__cell_width(int _cell_width) {
        model.set__cell_width(_cell_width);
    }

    public void _LUA_set__cell_height(int _cell_height) {
        model.set__cell_height(_cell_height);
    }

    public void _LUA_set__left_width(int _left_width) {
        model.set__left_width(_left_width);
    }
}
