/*
 * Stand-in for com.tencent.mm.sdk.modelmsg.SendAuth of the old WeChat SDK (not served under this
 * package name). Login authorisation: the request asks for a scope, the response carries the code.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Login authorisation request and response, each copied field by field to and from Intent extras;
 * unlike the WeChat SDK, this Req has no checkArgs, so a missing scope is sent unchecked.
 */
public final class SendAuth {

	private SendAuth() {
	}

	public static class Req extends BaseReq {

		public String scope;

		public String state;

		@Override
		public int getType() {
			return 1;
		}

		@Override
		public void toBundle(Bundle bundle) {
			super.toBundle(bundle);
			bundle.putString("wxapi_sendauth_req_scope", scope);
			bundle.putString("wxapi_sendauth_req_state", state);
		}

		@Override
		public void fromBundle(Bundle bundle) {
			super.fromBundle(bundle);
			scope = bundle.getString("wxapi_sendauth_req_scope");
			state = bundle.getString("wxapi_sendauth_req_state");
		}
	}

	public static class Resp extends BaseResp {

		public String code;

		public String state;

		public String url;

		public String lang;

		public String country;

		@Override
		public int getType() {
			return 1;
		}

		@Override
		public void toBundle(Bundle bundle) {
			super.toBundle(bundle);
			bundle.putString("wxapi_sendauth_resp_code", code);
			bundle.putString("wxapi_sendauth_resp_state", state);
			bundle.putString("wxapi_sendauth_resp_url", url);
			bundle.putString("wxapi_sendauth_resp_lang", lang);
			bundle.putString("wxapi_sendauth_resp_country", country);
		}

		@Override
		public void fromBundle(Bundle bundle) {
			super.fromBundle(bundle);
			code = bundle.getString("wxapi_sendauth_resp_code");
			state = bundle.getString("wxapi_sendauth_resp_state");
			url = bundle.getString("wxapi_sendauth_resp_url");
			lang = bundle.getString("wxapi_sendauth_resp_lang");
			country = bundle.getString("wxapi_sendauth_resp_country");
		}
	}
}
