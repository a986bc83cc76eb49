/*
 * Stand-in for com.tencent.mm.sdk.openapi.WXAPIFactory of the old WeChat SDK (not served under
 * this package name). Builds the IWXAPI of an app id.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public final class WXAPIFactory {

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXAPIImpl(context, appId);
	}
}
