/*
 * Stand-in for com.tencent.mm.sdk.openapi.IWXAPI of the old WeChat SDK (not served under this
 * package name). The app's channel to the WeChat app; made by WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	/**
	 * Remembers the app id sent with every request; false when WeChat is not installed.
	 */
	boolean registerApp(String appId);

	/**
	 * Hands the request to WeChat; false when WeChat cannot be started.
	 */
	boolean sendReq(BaseReq req);

	/**
	 * Passes the request or response carried by an Intent from WeChat to the handler; false when
	 * the Intent carries none.
	 */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();
}
