/*
 * Declares how native Android activities are registered by id and opened from a page, and how a
 * widget is shown or hidden as a modal dialog, with one shared NativeActivityServiceImpl instance
 * in nativeActivityService.
 */
package com.hp.eos.android.service;

import android.app.Activity;

import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.ViewWidget;

/**
 * 原生Activity跳转服务
 */

public interface NativeActivityService {
	void regist(String id, Class<? extends Activity> activityClass);

	NativeActivityService nativeActivityService = new NativeActivityServiceImpl();

	void pushActivity(PageSandbox pageSandbox, String activity, Object params);

	public void presentModal(ViewWidget<ViewModel> widget);

	public void presentModal(ViewWidget<ViewModel> widget, boolean disableBack);

	public void dismissModal();

}
