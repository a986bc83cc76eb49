/*
 * Stand-in for com.tencent.mm.sdk.openapi.IWXAPIEventHandler of the old WeChat SDK (not served
 * under this package name). Receives what IWXAPI.handleIntent finds in an Intent from WeChat.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
