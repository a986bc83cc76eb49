/*
 * Builds a PagePanel for the top page of the selected tab's top application and hands the
 * activity's lifecycle calls to it. onCreate must run before the other callbacks, since they all
 * use the pagePanel it sets. The parent activity must be a TabActivity, because the content size
 * is read from it.
 */
package com.hp.eos.android.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.context.model.TabPageItemModel;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.WidgetFactory;

/**
 * 标签页内的页面容器，废弃。<br/>
 * 
 * 由TabActivity启动，显示当前标签顶层应用的顶层页面。
 */
@Deprecated
public class NormalActivity extends Activity {
	private ApplicationModelManager modelManager = ApplicationModelManager.getInstance();
	private PagePanel pagePanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The current app's top page is taken as the tab page; peek throws EmptyStackException
		// when the app has no open page.
		PageModel tabPageModel = modelManager.currentApp().getPageModels().peek();
		// getSelectedTab is used as an index into the tab list.
		TabPageItemModel tab = tabPageModel.getTabs().get(tabPageModel.getSelectedTab());
		PageModel pageModel = tab.getAppModels().peek().getPageModels().peek();

		// The panel is bound to the sandbox registered for the page's own app id, which may differ
		// from the current app.
		pagePanel = WidgetFactory.createPage(pageModel, GlobalSandbox.sandbox().getAppSandbox(pageModel.getAppModel().getId()));
		pagePanel.setContext(pageModel.getAppContext());
		pagePanel.setActivity(this);

		FrameLayout container = new FrameLayout(this);
		container.addView(pagePanel.getView());
		setContentView(container);

		// onCreated runs only after the panel's view is set as the content view.
		pagePanel.onCreated();
		// The page fills the tab's content area, not the whole window.
		pagePanel.setContentSize(((TabActivity) getParent()).getContentRefSize());
	}

	@Override
	protected void onResume() {
		super.onResume();
		pagePanel.onFront();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pagePanel.onBackend();
	}

	@Override
	protected void onDestroy() {
		// The panel is torn down before the activity finishes its own destruction.
		pagePanel.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		pagePanel.onConfigurationChanged();
	}
}
