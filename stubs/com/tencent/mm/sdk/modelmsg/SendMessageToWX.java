/*
 * Stand-in for com.tencent.mm.sdk.modelmsg.SendMessageToWX of the old WeChat SDK (not served under
 * this package name). Sharing a message to a chat, the moments timeline or the favourites.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendMessageToWX {

	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {

		public static final int WXSceneSession = 0;

		public static final int WXSceneTimeline = 1;

		public static final int WXSceneFavorite = 2;

		public WXMediaMessage message;

		public int scene;

		@Override
		public int getType() {
			return 2;
		}

		@Override
		public void toBundle(Bundle bundle) {
			super.toBundle(bundle);
			bundle.putInt("wxapi_sendmessagetowx_req_scene", scene);
			if (message != null) {
				message.toBundle(bundle);
			}
		}

		@Override
		public void fromBundle(Bundle bundle) {
			super.fromBundle(bundle);
			scene = bundle.getInt("wxapi_sendmessagetowx_req_scene");
			message = WXMediaMessage.fromBundle(bundle);
		}
	}

	public static class Resp extends BaseResp {

		@Override
		public int getType() {
			return 2;
		}
	}
}
