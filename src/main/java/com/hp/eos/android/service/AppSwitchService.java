/*
 * Navigation operations between apps and pages, each driven by an AppContext. The constant
 * appSwitchService holds one shared AppSwitchServiceImpl that callers use.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.data.AppContext;

public interface AppSwitchService {
	AppSwitchService appSwitchService = new AppSwitchServiceImpl();
	
	void switchApp(final AppContext appContext);

	void pushApp(final AppContext appContext);

	void pushPage(final AppContext appContext);

	void popPage(final AppContext appContext);

	void popApp(final AppContext appContext);

	void switchPage(final AppContext appContext);

	void popAndPushApp(AppContext appContext);
	
}
