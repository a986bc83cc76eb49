/*
 * Builds a plugin management page as a vertical LinearLayout with two sections: a fixed-height
 * main-program section holding one static status line, and an extension-module section holding a
 * ListView. Both sections follow one pattern: a gray title bar with a thin colored strip and a
 * title, and content placed under the bar by a RelativeLayout.BELOW rule on the bar's id. The
 * layout is built once in the constructor. The list adapter is created anew in onFront, so each
 * time the page comes to the front the plugin list and install states are reloaded. innerView
 * returns the root layout.
 */
package com.hp.marykay.plugin;

import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.widget.AbstractUIWidget;

public class PluginManageWidget extends AbstractUIWidget<PluginManageM> implements PluginManageWidgetDelegate {

	
	/**
	 * Root view; the init methods append their sections in call order, so the main section sits
	 * above the plugin list.
	 */
	private LinearLayout layout = null;
	// 插件列表视图
	private ListView lvPlugins = null;
	
	public PluginManageWidget(PluginManageM model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
		// Must exist before initMain and initPlugins, which take their Context from it and add
		// their sections to it.
		layout = new LinearLayout(RuntimeContext.getRootActivity());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutParams);
		layout.setOrientation(LinearLayout.VERTICAL);
		// 初始化第一板块：主程序
		initMain();
		// 初始化第二板块：插件列表
		initPlugins();
	}
	
	private void initMain() {
		// 板块容器
		RelativeLayout layoutMain = new RelativeLayout(layout.getContext());
		// Height is fixed at 76dp for the title bar plus one status line, unlike the plugin
		// section, which wraps its content.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, OSUtils.dip2pix(76));
		params.leftMargin = OSUtils.dip2pix(16);
		params.rightMargin = OSUtils.dip2pix(16);
		params.topMargin = OSUtils.dip2pix(16);
		layoutMain.setId(9171);
		layoutMain.setLayoutParams(params);
		layout.addView(layoutMain);
		// 标题调色板
		RelativeLayout rlTitle = new RelativeLayout(layout.getContext());
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlTitle.setLayoutParams(rlParams);
		rlTitle.setBackgroundColor(0xFF696969);
		// Anchor id for the status text below; it only needs to be unique among layoutMain's
		// children.
		rlTitle.setId(917);
		// 板块标题色块
		LinearLayout llBlock = new LinearLayout(layout.getContext());
		// A 6dp by 34dp colored strip at the bar's left edge; because the bar wraps its content,
		// this makes the bar at least 34dp tall.
		RelativeLayout.LayoutParams rlParams1 = new RelativeLayout.LayoutParams(OSUtils.dip2pix(6), OSUtils.dip2pix(34));
		llBlock.setLayoutParams(rlParams1);
		llBlock.setBackgroundColor(0xFFFF928D);
		rlTitle.addView(llBlock);
		// 板块标题文字
		TextView tv1 = new TextView(layout.getContext());
		RelativeLayout.LayoutParams rlParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// RelativeLayout places children at the top-left by default, so this 10dp margin keeps the
		// title clear of the 6dp strip.
		rlParams2.leftMargin = OSUtils.dip2pix(10);
		rlParams2.addRule(RelativeLayout.CENTER_VERTICAL);
		tv1.setLayoutParams(rlParams2);
		tv1.setTextColor(0xFFFFFFFF);
		tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		tv1.setText("主程序");
		rlTitle.addView(tv1);
		layoutMain.addView(rlTitle);
		// 本板块内容
		// -- 当前版本 --
		TextView tv2 = new TextView(layout.getContext());
		RelativeLayout.LayoutParams rlParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlParams3.leftMargin = OSUtils.dip2pix(18);
		rlParams3.topMargin = OSUtils.dip2pix(5);
		rlParams3.addRule(RelativeLayout.BELOW, 917);
		tv2.setLayoutParams(rlParams3);
		tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		tv2.setTextColor(0xFFBABABA);
		// Fixed text; this page performs no version check.
		tv2.setText("已是最新版本，无需升级");
		layoutMain.addView(tv2);
	}

	private void initPlugins() {
		// 板块容器
		RelativeLayout layoutPlugins = new RelativeLayout(layout.getContext());
		// Height wraps the list, so this section grows with the number of plugin entries.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = OSUtils.dip2pix(16);
		params.rightMargin = OSUtils.dip2pix(16);
		params.topMargin = OSUtils.dip2pix(12);
		layoutPlugins.setLayoutParams(params);
		layout.addView(layoutPlugins);
		// 标题调色板
		RelativeLayout rlTitle = new RelativeLayout(layout.getContext());
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlTitle.setLayoutParams(rlParams);
		rlTitle.setBackgroundColor(0xFF696969);
		// Anchor id that the ListView below uses for RelativeLayout.BELOW, the same role 917 plays
		// in the main section.
		rlTitle.setId(918);
		// 板块标题色块
		LinearLayout llBlock = new LinearLayout(layout.getContext());
		RelativeLayout.LayoutParams rlParams1 = new RelativeLayout.LayoutParams(OSUtils.dip2pix(6), OSUtils.dip2pix(34));
		llBlock.setLayoutParams(rlParams1);
		llBlock.setBackgroundColor(0xFF3CB7F3);
		rlTitle.addView(llBlock);
		// 板块标题文字
		TextView tv1 = new TextView(layout.getContext());
		RelativeLayout.LayoutParams rlParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlParams2.leftMargin = OSUtils.dip2pix(10);
		rlParams2.addRule(RelativeLayout.CENTER_VERTICAL);
		tv1.setLayoutParams(rlParams2);
		tv1.setTextColor(0xFFFFFFFF);
		tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		tv1.setText("扩展模块");
		rlTitle.addView(tv1);
		layoutPlugins.addView(rlTitle);
		// 本板块内容(ListView)
		lvPlugins = new ListView(layout.getContext());
		RelativeLayout.LayoutParams rlParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlParams3.leftMargin = OSUtils.dip2pix(10);
		rlParams3.rightMargin = OSUtils.dip2pix(10);
		rlParams3.topMargin = OSUtils.dip2pix(5);
		rlParams3.addRule(RelativeLayout.BELOW, 918);
		lvPlugins.setLayoutParams(rlParams3);
		layoutPlugins.addView(lvPlugins);
	}
	
	@Override
	public void release() {
	}
	
	@Override
	public void onFront() {
		// Runs the base class handling before the list is rebuilt.
		super.onFront();
		// 初始化扩展模块列表
		PluginAdapter adapter = new PluginAdapter(layout.getContext());
		lvPlugins.setAdapter(adapter);
	}
	
	@Override
	public void onBackend() {
		// Only delegates; the adapter and its list stay in place while the page is in the
		// background.
		super.onBackend();
	}

	@Override
	public View innerView() {
		return layout;
	}

}
