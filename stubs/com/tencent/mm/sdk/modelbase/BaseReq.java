/*
 * Stand-in for com.tencent.mm.sdk.modelbase.BaseReq of the old WeChat SDK (not served under this
 * package name). A request sent to, or received from, WeChat; it travels as the extras of an
 * Intent (toBundle / fromBundle).
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {

	public String transaction;

	/**
	 * The command of the request: 1 auth, 2 send message, 5 pay.
	 */
	public abstract int getType();

	public void toBundle(Bundle bundle) {
		bundle.putInt("wxapi_command_type", getType());
		bundle.putString("wxapi_basereq_transaction", transaction);
	}

	public void fromBundle(Bundle bundle) {
		transaction = bundle.getString("wxapi_basereq_transaction");
	}
}
