/*
 * Part of the stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi (not served under this
 * package name): the IWXAPI that WXAPIFactory builds. Requests go to the installed WeChat app as
 * Intent extras; WeChat's answers come back to the app's WXEntryActivity the same way.
 */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

class WXAPIImpl implements IWXAPI {

	private static final String WECHAT_PACKAGE = "com.tencent.mm";

	private final Context context;

	private String appId;

	WXAPIImpl(Context context, String appId) {
		this.context = context;
		this.appId = appId;
	}

	@Override
	public boolean registerApp(String appId) {
		this.appId = appId;
		return isWXAppInstalled();
	}

	@Override
	public boolean sendReq(BaseReq req) {
		if (req == null || !isWXAppInstalled()) {
			return false;
		}
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(WECHAT_PACKAGE);
		if (intent == null) {
			return false;
		}
		Bundle bundle = new Bundle();
		req.toBundle(bundle);
		bundle.putBoolean("wxapi_is_response", false);
		bundle.putString("wxapi_appid", appId);
		bundle.putString("wxapi_caller_package", context.getPackageName());
		intent.putExtras(bundle);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		Bundle bundle = intent == null ? null : intent.getExtras();
		if (bundle == null || handler == null || !bundle.containsKey("wxapi_command_type")) {
			return false;
		}
		int type = bundle.getInt("wxapi_command_type");
		if (bundle.getBoolean("wxapi_is_response", true)) {
			BaseResp resp;
			if (type == 1) {
				resp = new SendAuth.Resp();
			} else if (type == 2) {
				resp = new SendMessageToWX.Resp();
			} else if (type == 5) {
				resp = new PayResp();
			} else {
				return false;
			}
			resp.fromBundle(bundle);
			handler.onResp(resp);
		} else {
			BaseReq req;
			if (type == 1) {
				req = new SendAuth.Req();
			} else if (type == 2) {
				req = new SendMessageToWX.Req();
			} else if (type == 5) {
				req = new PayReq();
			} else {
				return false;
			}
			req.fromBundle(bundle);
			handler.onReq(req);
		}
		return true;
	}

	@Override
	public boolean isWXAppInstalled() {
		try {
			context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * An installed WeChat that can be started is taken to speak this API; the stand-in has no way
	 * to ask it for its API level.
	 */
	@Override
	public boolean isWXAppSupportAPI() {
		return isWXAppInstalled() && context.getPackageManager().getLaunchIntentForPackage(WECHAT_PACKAGE) != null;
	}
}
