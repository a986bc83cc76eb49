/*
 * Contract for a page hosted by the app: its view, lifecycle callbacks (created, front, backend,
 * destroy, idle), title, sandbox, context, activity, model, content size and configuration
 * changes, plus navigation back handling and the main-page flag.
 */
package com.hp.eos.android.page;

import android.app.Activity;
import android.view.View;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.sandbox.PageSandbox;

public interface PagePanel {

    public View getView();

    public void onCreated();

    public void onFront();

    public void onBackend();

    public void onDestroy();

    public void onIdle();

    public String getTitle();

    public void setTitle(String title);

    public PageSandbox getPageSandbox();

    public void setContext(AppContext applicationContext);

    /**
     * Page, for one, only stores this size until onCreated has finished.
     */
    public void setContentSize(ESize contentSize);

    public void setActivity(Activity activity);

    public Activity getActivity();

    public PageModel getModel();

    public void onConfigurationChanged();

    /*
     * 导航中点击了返回按钮， 返回 true 表示不继续后续执行 back ， false 继续执行back.
     */
    public boolean onNavBack();

    /*
     * 页面做为主页的标记位
     */
    public void setMain(boolean isMain);
}
