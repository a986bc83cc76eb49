/*
 * Shows a page whose tabs each hold a stack of applications, and each application a stack of page
 * models, inside an ActivityGroup. onCreate builds the page panel from the current app's top page
 * model, then a TabHost with a content frame and a tab bar. It adds one tab per TabPageItemModel
 * and selects the stored tab. Tab changes, push and pop each resolve a page model in the current
 * tab's stacks, start NormalActivity through the local activity manager under the model's toString
 * as id, and show that window's decor view in the content frame. Every call reads the model
 * manager's current app afresh, so it must still be the app this screen was created for.
 */
package com.hp.eos.android.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.hp.eos.android.R;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.context.model.ApplicationModel;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.context.model.TabPageItemModel;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.page.TabPageItem;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.EOSLayout;

import java.util.List;
import java.util.Stack;

/**
 * 内置Tab滚动器，废弃.
 */
@Deprecated
public class TabActivity extends ActivityGroup implements PageContainer, TabHost.OnTabChangeListener {
	public TabHost tabHost;
	public TabWidget tabWidget;
	private FrameLayout content;
	private PagePanel pagePanel;
	/**
	 * Source of the current application and its page stack, read on every navigation call.
	 */
	private ApplicationModelManager modelManager = ApplicationModelManager.getInstance();
	private int selectIndex;
	private EOSLayout container;

	/**
	 * Stops onTabChanged from running the tab's onclick script on the first tab change.
	 */
	private boolean firstInit = true;

	/**
	 * Size of the content frame in the reference units of the app sandbox's screen scale, computed
	 * in initTabHost.
	 */
	private ESize contentRefSize;


	/**
	 * Must run after pagePanel is assigned, because it reads the screen scale from the panel's
	 * sandbox.
	 */
	private void initTabHost() {

		tabHost = new TabHost(this);
		// TabHost.setup() finds its parts through the ids android.R.id.tabhost, tabcontent and
		// tabs, so these ids are required.
		tabHost.setId(android.R.id.tabhost);
		tabHost.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		this.setContentView(tabHost);

		container = new EOSLayout(this);
		container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		tabHost.addView(container);

		content = new FrameLayout(this);
		content.setId(android.R.id.tabcontent);
		ScreenScale screenScale = pagePanel.getPageSandbox().getAppSandbox().scale;
		ESize contentActualSize = new ESize(DeviceService.deviceService.getAppWindowSize().width, DeviceService.deviceService.getViewSize().height);
		contentRefSize = screenScale.getRefSize(contentActualSize);
		// The content frame gets the app window width and the view height; the tab bar below gets
		// the tab height and receives the view height as its last argument where the frame
		// receives 0.
		EOSLayout.LayoutParams layoutParams = new EOSLayout.LayoutParams(DeviceService.deviceService.getAppWindowSize().width,
				DeviceService.deviceService.getViewSize().height, 0.0F, 0.0F);
		content.setLayoutParams(layoutParams);
		container.addView(content);

		tabWidget = new TabWidget(this);
		tabWidget.setId(android.R.id.tabs);
		tabWidget.setBackgroundResource(R.drawable.toolbar_bg);
		EOSLayout.LayoutParams layoutParams1 = new EOSLayout.LayoutParams(
				DeviceService.deviceService.getAppWindowSize().width,
				DeviceService.deviceService.getTabSize().height, 0.0F, DeviceService.deviceService.getViewSize().height);
		tabWidget.setLayoutParams(layoutParams1);
		container.addView(tabWidget);

		// setup() must be called before any addTab. The listener is set before tabs are added, so
		// any tab change TabHost reports while onCreate adds tabs reaches onTabChanged with
		// firstInit still true.
		tabHost.setup();
		tabHost.setOnTabChangedListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When recreated with saved state but no runtime context, the model data cannot be
		// rebuilt, so the screen closes.
		if (savedInstanceState != null && RuntimeContext.getContext() == null) {
			finish();
		} else {
			PageModel pageModel = modelManager.currentApp().getPageModels().peek();

			pagePanel = WidgetFactory.createPage(pageModel, GlobalSandbox.sandbox().getAppSandbox(pageModel.getAppModel().getId()));

			initTabHost();
			// The tab index stored in the page model is restored after the tabs are added.
			selectIndex = pageModel.getSelectedTab();

			pagePanel.setActivity(this);


			List<TabPageItemModel> pageModels = pagePanel.getModel().getTabs();
			for (TabPageItemModel tabPageItemModel : pageModels) {
				addTab(tabPageItemModel);
			}
			pagePanel.onCreated();
			tabHost.setCurrentTab(selectIndex);
		}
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
		if (pagePanel != null) {
			pagePanel.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * Records the new tab index in the page model and resolves that tab's top application's top
	 * page, so each of these stacks must be non-empty. A page with an id is shown through
	 * NormalActivity; a page without an id runs the tab's onclick script instead, except on the
	 * first call. Last, every tab item is reset and the current one highlighted.
	 */
	@Override
	public void onTabChanged(String s) {
		PageModel pageModel = modelManager.currentApp().getPageModels().peek();
		pageModel.setSelectedTab(tabHost.getCurrentTab());
		PageModel page = pageModel.getTabs().get(pageModel.getSelectedTab()).getAppModels().peek().getPageModels().peek();

		if (page.getId() != null) {
			Window w = getLocalActivityManager().startActivity(page.toString(), new Intent(this, NormalActivity.class));
			content.removeAllViews();
			content.addView(w.getDecorView(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		} else {
			if (!firstInit) {
				OSUtils.executeDirect(pageModel.getTabs().get(pageModel.getSelectedTab()).getOnclick(), pagePanel.getPageSandbox());
			}
		}

		int count = tabWidget.getChildCount();
		for (int i = 0; i < count; i++) {
			TabPageItem view = (TabPageItem) tabWidget.getChildTabViewAt(i);
			view.normal();
		}
		((TabPageItem) tabWidget.getChildTabViewAt(tabHost.getCurrentTab())).hight();
		firstInit = false;
	}

	/**
	 * Builds the target page model. If the action names another application, a new application
	 * model starting with that page is pushed onto the current tab's application stack; otherwise
	 * the page is pushed onto the top application's page stack in that tab. The model is filled
	 * before NormalActivity is started under its toString id.
	 */
	@Override
	public void push(Action action) {

		PageModel targetModel = new PageModel(action.getPageId());
		ApplicationModel appModel = modelManager.currentApp();
		boolean diffApp = !appModel.getId().equals(action.getApplicationId());
		if (diffApp) {
			appModel = new ApplicationModel(action.getApplicationId());
			// Stack.add appends, which puts the page on top exactly as push would.
			appModel.getPageModels().add(targetModel);
		}
		targetModel.setAppModel(appModel);

		PageModel tabPageModel = modelManager.currentApp().getPageModels().peek();
		if (diffApp) {
			tabPageModel.getTabs().get(tabHost.getCurrentTab()).getAppModels().push(appModel);
		} else {
			tabPageModel.getTabs().get(tabHost.getCurrentTab()).getAppModels().peek().getPageModels().push(targetModel);
		}

		WidgetFactory.fillPageModel(targetModel);
		Intent i = new Intent(this, NormalActivity.class);

		Window w = getLocalActivityManager().startActivity(targetModel.toString(), i);
		content.removeAllViews();
		content.addView(w.getDecorView(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void popAndPushApp(Action action) {
	}

	/**
	 * Handles three cases on the current tab's stacks. One application with more than one page
	 * pops a page. Several applications whose top one has a single page pops that whole
	 * application and shows the new top application's top page. Several applications whose top one
	 * has more pages pops a page. A single application with one page does nothing. The new page's
	 * window is shown before the old activity is destroyed.
	 */
	@Override
	public void pop() {
		PageModel tabPageModel = modelManager.currentApp().getPageModels().peek();

		Stack<ApplicationModel> applicationModels = tabPageModel.getTabs().get(tabHost.getCurrentTab()).getAppModels();
		if (applicationModels.size() == 1) {
			Stack<PageModel> pages = applicationModels.peek().getPageModels();
			if (pages.size() != 1) {
				PageModel from = pages.pop();
				PageModel to = pages.peek();
				Intent i = new Intent(this, NormalActivity.class);
				Window w = getLocalActivityManager().startActivity(to.toString(), i);
				content.removeAllViews();
				content.addView(w.getDecorView(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				getLocalActivityManager().destroyActivity(from.toString(), true);
			}
		} else if (applicationModels.size() > 1) {
			ApplicationModel applicationModel = applicationModels.peek();
			if (applicationModel.getPageModels().size() == 1) {
				applicationModels.pop();
				PageModel from = applicationModel.getPageModels().peek();
				PageModel to = applicationModels.peek().getPageModels().peek();
				Intent i = new Intent(this, NormalActivity.class);
				Window w = getLocalActivityManager().startActivity(to.toString(), i);
				content.removeAllViews();
				content.addView(w.getDecorView(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				getLocalActivityManager().destroyActivity(from.toString(), true);
			} else if (applicationModel.getPageModels().size() > 1) {
				Stack<PageModel> pages = applicationModel.getPageModels();
				PageModel from = pages.pop();
				PageModel to = pages.peek();
				Intent i = new Intent(this, NormalActivity.class);
				Window w = getLocalActivityManager().startActivity(to.toString(), i);
				content.removeAllViews();
				content.addView(w.getDecorView(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				getLocalActivityManager().destroyActivity(from.toString(), true);
			}
		}
	}

	@Override
	public void popApp(Action node) {
	}

	@Override
	public void popPage(Action node) {
	}

	/**
	 * Each tab's tag is the toString of its top application's top page.
	 */
	public void addTab(TabPageItemModel tabPageItemModel) {
		TabHost.TabSpec spec = tabHost.newTabSpec(tabPageItemModel.getAppModels().peek().getPageModels().peek().toString()).setIndicator(customTab(tabPageItemModel));
		spec.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				// Returns an empty, zero-size view, because the real page content is placed into
				// the content frame by onTabChanged, push and pop.
				View v = new View(TabActivity.this);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		});
		tabHost.addTab(spec);
	}

	private View customTab(TabPageItemModel tabPageItemModel) {
		TabPageItem t = new TabPageItem(this);
		t.setText(tabPageItemModel.getLabel());
		// The tab image path is resolved through the application's sandbox and passed as an
		// absolute file path.
		t.setImage(pagePanel.getPageSandbox().getAppSandbox().resolveFile(tabPageItemModel.getImage()).getAbsolutePath());
		return t;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling super, so this activity neither consumes key-down events
		// nor applies Activity's default handling to them.
		return false;
	}

	public PagePanel getPagePanel() {
		return pagePanel;
	}

	public ESize getContentRefSize() {
		return contentRefSize;
	}
}
