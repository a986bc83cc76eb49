/*
 * Stand-in for com.tencent.mm.sdk.modelmsg.WXWebpageObject of the old WeChat SDK (not served under
 * this package name). Web page content of a message.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;

	@Override
	public void serialize(Bundle bundle) {
		bundle.putString("wxwebpageobject_webpageUrl", webpageUrl);
	}

	@Override
	public void unserialize(Bundle bundle) {
		webpageUrl = bundle.getString("wxwebpageobject_webpageUrl");
	}
}
