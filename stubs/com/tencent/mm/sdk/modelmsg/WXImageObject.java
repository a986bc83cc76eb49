/*
 * Stand-in for com.tencent.mm.sdk.modelmsg.WXImageObject of the old WeChat SDK (not served under
 * this package name). Image content of a message, given as a local file or a remote URL.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXImageObject implements WXMediaMessage.IMediaObject {

	public String imagePath;

	public String imageUrl;

	@Override
	public void serialize(Bundle bundle) {
		bundle.putString("wximageobject_imagePath", imagePath);
		bundle.putString("wximageobject_imageUrl", imageUrl);
	}

	@Override
	public void unserialize(Bundle bundle) {
		imagePath = bundle.getString("wximageobject_imagePath");
		imageUrl = bundle.getString("wximageobject_imageUrl");
	}
}
