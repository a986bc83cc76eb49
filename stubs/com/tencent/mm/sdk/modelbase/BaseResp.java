/*
 * Stand-in for com.tencent.mm.sdk.modelbase.BaseResp of the old WeChat SDK (not served under this
 * package name). WeChat's answer to a request; it travels as the extras of an Intent (toBundle /
 * fromBundle).
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

	/** 0 for success, negative for failure or cancel. */
	public int errCode;

	public String errStr;

	public String transaction;

	public String openId;

	/**
	 * The command answered: 1 auth, 2 send message, 5 pay.
	 */
	public abstract int getType();

	public void toBundle(Bundle bundle) {
		bundle.putInt("wxapi_command_type", getType());
		bundle.putInt("wxapi_baseresp_errcode", errCode);
		bundle.putString("wxapi_baseresp_errstr", errStr);
		bundle.putString("wxapi_baseresp_transaction", transaction);
		bundle.putString("wxapi_baseresp_openId", openId);
	}

	public void fromBundle(Bundle bundle) {
		errCode = bundle.getInt("wxapi_baseresp_errcode");
		errStr = bundle.getString("wxapi_baseresp_errstr");
		transaction = bundle.getString("wxapi_baseresp_transaction");
		openId = bundle.getString("wxapi_baseresp_openId");
	}
}
