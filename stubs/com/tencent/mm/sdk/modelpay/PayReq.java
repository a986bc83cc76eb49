/*
 * Stand-in for com.tencent.mm.sdk.modelpay.PayReq of the old WeChat SDK (not served under this
 * package name). A payment order prepared by the merchant's server, to be paid in WeChat.
 */
package com.tencent.mm.sdk.modelpay;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Unlike the WeChat SDK's PayReq, this one has no checkArgs, so an order with an empty appId,
 * prepayId or sign is still sent.
 */
public class PayReq extends BaseReq {

	public String appId;

	public String partnerId;

	public String prepayId;

	public String nonceStr;

	public String timeStamp;

	public String packageValue;

	public String sign;

	@Override
	public int getType() {
		return 5;
	}

	@Override
	public void toBundle(Bundle bundle) {
		super.toBundle(bundle);
		bundle.putString("wxapi_payreq_appid", appId);
		bundle.putString("wxapi_payreq_partnerid", partnerId);
		bundle.putString("wxapi_payreq_prepayid", prepayId);
		bundle.putString("wxapi_payreq_noncestr", nonceStr);
		bundle.putString("wxapi_payreq_timestamp", timeStamp);
		bundle.putString("wxapi_payreq_packagevalue", packageValue);
		bundle.putString("wxapi_payreq_sign", sign);
	}

	@Override
	public void fromBundle(Bundle bundle) {
		super.fromBundle(bundle);
		appId = bundle.getString("wxapi_payreq_appid");
		partnerId = bundle.getString("wxapi_payreq_partnerid");
		prepayId = bundle.getString("wxapi_payreq_prepayid");
		nonceStr = bundle.getString("wxapi_payreq_noncestr");
		timeStamp = bundle.getString("wxapi_payreq_timestamp");
		packageValue = bundle.getString("wxapi_payreq_packagevalue");
		sign = bundle.getString("wxapi_payreq_sign");
	}
}
