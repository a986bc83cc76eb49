/*
 * Stand-in for com.tencent.mm.sdk.modelpay.PayResp of the old WeChat SDK (not served under this
 * package name). WeChat's answer to a payment.
 */
package com.tencent.mm.sdk.modelpay;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

	public String returnKey;

	@Override
	public int getType() {
		return 5;
	}

	@Override
	public void toBundle(Bundle bundle) {
		super.toBundle(bundle);
		bundle.putString("wxapi_payresp_returnkey", returnKey);
	}

	@Override
	public void fromBundle(Bundle bundle) {
		super.fromBundle(bundle);
		returnKey = bundle.getString("wxapi_payresp_returnkey");
	}
}
