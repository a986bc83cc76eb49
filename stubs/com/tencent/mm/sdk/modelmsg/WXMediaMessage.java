/*
 * Stand-in for com.tencent.mm.sdk.modelmsg.WXMediaMessage of the old WeChat SDK (not served under
 * this package name). A shared message: title, description, thumbnail and one media object.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXMediaMessage {

	public String title;

	public String description;

	public byte[] thumbData;

	public IMediaObject mediaObject;

	void toBundle(Bundle bundle) {
		bundle.putString("wxobject_title", title);
		bundle.putString("wxobject_description", description);
		bundle.putByteArray("wxobject_thumbdata", thumbData);
		if (mediaObject != null) {
			bundle.putString("wxobject_identifier", mediaObject.getClass().getName());
			mediaObject.serialize(bundle);
		}
	}

	/**
	 * The message in the bundle, null when it holds none.
	 */
	static WXMediaMessage fromBundle(Bundle bundle) {
		if (!bundle.containsKey("wxobject_title") && !bundle.containsKey("wxobject_identifier")) {
			return null;
		}
		WXMediaMessage message = new WXMediaMessage();
		message.title = bundle.getString("wxobject_title");
		message.description = bundle.getString("wxobject_description");
		message.thumbData = bundle.getByteArray("wxobject_thumbdata");
		String identifier = bundle.getString("wxobject_identifier");
		if (WXTextObject.class.getName().equals(identifier)) {
			message.mediaObject = new WXTextObject();
		} else if (WXImageObject.class.getName().equals(identifier)) {
			message.mediaObject = new WXImageObject();
		} else if (WXEmojiObject.class.getName().equals(identifier)) {
			message.mediaObject = new WXEmojiObject();
		} else if (WXWebpageObject.class.getName().equals(identifier)) {
			message.mediaObject = new WXWebpageObject();
		}
		if (message.mediaObject != null) {
			message.mediaObject.unserialize(bundle);
		}
		return message;
	}

	/**
	 * The content of a message, written to and read from a bundle.
	 */
	public interface IMediaObject {

		void serialize(Bundle bundle);

		void unserialize(Bundle bundle);
	}
}
