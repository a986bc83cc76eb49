/*
 * Stand-in for com.tencent.mm.sdk.modelmsg.WXTextObject of the old WeChat SDK (not served under
 * this package name). Plain text content of a message.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXTextObject implements WXMediaMessage.IMediaObject {

	public String text;

	@Override
	public void serialize(Bundle bundle) {
		bundle.putString("wxtextobject_text", text);
	}

	@Override
	public void unserialize(Bundle bundle) {
		text = bundle.getString("wxtextobject_text");
	}
}
