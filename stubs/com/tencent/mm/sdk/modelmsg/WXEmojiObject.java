/*
 * Stand-in for com.tencent.mm.sdk.modelmsg.WXEmojiObject of the old WeChat SDK (not served under
 * this package name). Emoticon content of a message, given as a local file.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXEmojiObject implements WXMediaMessage.IMediaObject {

	public String emojiPath;

	@Override
	public void serialize(Bundle bundle) {
		bundle.putString("wxemojiobject_emojiPath", emojiPath);
	}

	@Override
	public void unserialize(Bundle bundle) {
		emojiPath = bundle.getString("wxemojiobject_emojiPath");
	}
}
