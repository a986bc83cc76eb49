/*
 * Builds a tabbed container: a content area holding one page panel per subitem, with a horizontal
 * bar of equal-width tab buttons beneath it. onCreateView must run before onCreated, because
 * onCreated fills the content and tab views that onCreateView creates. Only the selected page's
 * view stays attached to the content area. A tab click swaps the attached page and moves both
 * index fields, and front and back lifecycle events go only to the selected page. switchTab on the
 * container lets callers select a tab by item name.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.hp.eos.android.R;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.model.TabWebViewModel;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.page.TabPageItem;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.EOSLayout;

import java.util.ArrayList;
import java.util.List;

public class TabWebViewWidget extends AbstractUIWidget<TabWebViewModel> {

	private WebViewEOSLayout container;

	private EOSLayout content;

	private LinearLayout tabWidget;

	protected List<PagePanel> pagePanels = new ArrayList<PagePanel>();

	/**
	 * Index of the page now shown. It starts at the model's selected index and is updated together
	 * with oldIndex on each page switch.
	 */
	private int currentIndex = -1;

	/**
	 * The click handler compares against this index to ignore clicks on the tab already shown and
	 * to find the page to send to the background.
	 */
	private int oldIndex = -1;

	public TabWebViewWidget(TabWebViewModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
		oldIndex = currentIndex = model.getSelected();
	}

	@Override
	protected void onCreated() {
		super.onCreated();

		ScreenScale screenScale = getPageSandbox().getAppSandbox().scale;

		// Pages get the full window width and the view height, which leaves out the tab bar placed
		// below them. The size is converted to reference units before it is handed to each page.
		ESize contentActualSize = new ESize(DeviceService.deviceService.getAppWindowSize().width,
				DeviceService.deviceService.getViewSize().height);
		for (int i = 0, j = model.getSubitems().size(); i < j; i++) {
			TabWebViewModel.ItemModel itemMdel = model.getSubitems().get(i);

			PagePanel pagePanel = WidgetFactory.createPage(itemMdel.getPageModel(), getPageSandbox().getAppSandbox());
			pagePanel.setActivity(getPageSandbox().getPage().getActivity());
			pagePanel.setContentSize(screenScale.getRefSize(contentActualSize));

			pagePanels.add(pagePanel);
			// A page is created inside its container (it pads the container for the status bar).
			content.addView(pagePanel.getView());
			pagePanel.onCreated();

			// Only the initially selected page stays attached; the others are detached until
			// their tab is clicked.
			if (currentIndex != i) {
				content.removeView(pagePanel.getView());

			}
		}
		// Listeners are attached here rather than in onCreateView. Tabs are added in subitem
		// order, so a tab's child index is also its page index.
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			TabPageItem t = (TabPageItem) tabWidget.getChildAt(i);
			t.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View tab) {
					// This local shadows the field, which is assigned explicitly through
					// TabWebViewWidget.this once the switch is done.
					int currentIndex = tabWidget.indexOfChild(tab);
					if(currentIndex != oldIndex){
						PagePanel pagePanel = pagePanels.get(currentIndex);
						PagePanel oldPagePanel = pagePanels.get(oldIndex);

						// An item whose page model has no id acts as an action tab: its onclick
						// script runs, and the shown page, the highlight and both indices stay
						// unchanged.
						if (model.getSubitems().get(currentIndex).getPageModel().getId() == null) {
							OSUtils.executeDirect(model.getSubitems().get(currentIndex).getOnclick(), pageSandbox);
						} else {
							int count = tabWidget.getChildCount();
							for (int i = 0; i < count; i++) {
								TabPageItem view = (TabPageItem) tabWidget.getChildAt(i);
								view.normal();
							}
							((TabPageItem) tabWidget.getChildAt(currentIndex)).hight();
							pagePanel.onCreated();
							// removeAllViews clears whatever is attached, so the content area ends
							// up holding only the new page.
							content.removeAllViews();
							oldPagePanel.onBackend();
							content.addView(pagePanel.getView());
							pagePanel.onFront();
							oldIndex = TabWebViewWidget.this.currentIndex = currentIndex;
						}
					}
				}
			});
		}

	}

	@Override
	public void onDestroy() {
		for (int i = 0, j = pagePanels.size(); i < j; i++) {
			PagePanel pagePanel = pagePanels.get(i);
			pagePanel.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onFront() {
		super.onFront();
		// The size check skips forwarding when the selected index is past the end of the list, for
		// example when there are no subitems.
		if (pagePanels.size() > currentIndex) {
			pagePanels.get(currentIndex).onFront();
		}
	}

	@Override
	public void onBackend() {
		super.onBackend();
		if (pagePanels.size() > currentIndex) {
			pagePanels.get(currentIndex).onBackend();
		}
	}

	@Override
	protected void onCreateView(Context context) {
		super.onCreateView(context);
		// Content area: window width by view height, placed at the container's origin.
		EOSLayout.LayoutParams layoutParams = new EOSLayout.LayoutParams(DeviceService.deviceService.getAppWindowSize().width,
				DeviceService.deviceService.getViewSize().height, 0, 0);

		// 1.初始化容器
		container = new WebViewEOSLayout(context);
		container.setId(99999);

		// 2.初始化内容面板
		content = new EOSLayout(context);
		content.setLayoutParams(layoutParams);
		container.addView(content);

		// 3.初始化 标签panel
		tabWidget = new LinearLayout(pageSandbox.getPage().getActivity());
		tabWidget.setOrientation(LinearLayout.HORIZONTAL);
		tabWidget.setBackgroundResource(R.drawable.toolbar_bg);
		// The tab bar starts at y equal to the view height, directly below the content area, and
		// is one tab height tall.
		EOSLayout.LayoutParams layoutParams1 = new EOSLayout.LayoutParams(DeviceService.deviceService.getAppWindowSize().width,
				DeviceService.deviceService.getTabSize().height, 0, DeviceService.deviceService.getViewSize().height);
		tabWidget.setLayoutParams(layoutParams1);
		container.addView(tabWidget);

		// 4.初始化各个Tab标签
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// All tabs share one params object, and weight 1 on each divides the bar width equally, so
		// four tabs get a quarter each.
		for (int i = 0, j = model.getSubitems().size(); i < j; i++) {
			TabWebViewModel.ItemModel itemMdel = model.getSubitems().get(i);
			TabPageItem t = new TabPageItem(context);
			t.setText(itemMdel.getLabel());
			// The image name is resolved to a file through the app sandbox and passed by its
			// absolute path.
			t.setImage(getPageSandbox().getAppSandbox().resolveFile(itemMdel.getImage()).getAbsolutePath());
			lp.weight = 1;
			tabWidget.addView(t, lp);
		}
		((TabPageItem) tabWidget.getChildAt(currentIndex)).hight();
	}

	@Override
	public View innerView() {
		return container;
	}

	public class WebViewEOSLayout extends EOSLayout {

		public WebViewEOSLayout(Context context) {
			super(context);
		}

		/**
		 * Selects the tab whose item name equals the argument by posting a click on the UI thread,
		 * so the regular click path does the switch. A null or unmatched name does nothing, and
		 * every matching item gets a click.
		 */
		public void switchTab(String tab) {
			for (int i = 0, j = model.getSubitems().size(); i < j; i++) {
				TabWebViewModel.ItemModel itemMdel = model.getSubitems().get(i);
				final int ii = i;
				if (tab != null && tab.equals(itemMdel.getName())) {
					RuntimeContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((TabPageItem) tabWidget.getChildAt(ii)).performClick();
						}
					});
				}
			}
		}

	}

}
