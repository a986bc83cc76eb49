/*
 * Bridges Lua scripts to the WeChat SDK. share, pay and auth each build an SDK request from a Lua
 * table and send it through one IWXAPI handle. The SDK later calls onResp through
 * IWXAPIEventHandler, which turns the response into a plain map and passes it to the "onResp"
 * function of the most recent request table. The last field holds that single pending table and is
 * cleared after every response, so a newer request replaces an older one's callback.
 * setCurrentState must run before a media share, because file paths are resolved through the
 * sandbox of that Lua state.
 */
package com.hp.eos.android.service;

import android.content.Context;
import android.widget.Toast;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXEmojiObject;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class LUA_WeixinService extends AbstractLuaTableCompatible implements LuaTableCompatibleState, IService, IWXAPIEventHandler {

	@Override
	public void setCurrentState(LuaState L) {
		this.L = L;
	}

	public final IWXAPI api;
	/**
	 * Lua state from setCurrentState, used only to find the app sandbox when a media share
	 * resolves thumbnail, image or emoticon paths.
	 */
	private LuaState L;

	@Override
	public boolean singleton() {
		return true;
	}
	
	/**
	 * Copied into every PayReq as its appId.
	 */
	private final String wxid;
	
	public LUA_WeixinService(Context context, String appid) {
		this.wxid = appid;
		this.api = WXAPIFactory.createWXAPI(context, appid);
		// Registration happens once here, before any sendReq on this handle.
		api.registerApp(appid);
	}
	
	@SuppressWarnings("unchecked")
	public boolean share(Map<?, ?> map) {
		if (map == null) {
			return false;
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// String.valueOf turns a missing kind into "null", which matches neither branch, so the
		// request is sent with no message set.
		String kind = String.valueOf(map.get("kind"));
		if ("text".equalsIgnoreCase(kind)) {
			String text = String.valueOf(map.get("text"));
			WXMediaMessage msg = new WXMediaMessage();
			WXTextObject textobj = new WXTextObject();
			textobj.text = text;

			msg.mediaObject = textobj;
			msg.description = text;
			req.message = msg;
			req.transaction = buildTransaction(kind);
		} else if ("media".equalsIgnoreCase(kind)) {
			// A missing mediatype also becomes "null", giving a transaction such as "null12345"
			// and leaving msg.mediaObject unset because no branch below matches.
			String mediatype = String.valueOf(map.get("mediatype"));
			String url = (String) map.get("url");
			req.transaction = buildTransaction(mediatype);

			WXMediaMessage msg = new WXMediaMessage();
			msg.title = (String) map.get("title");
			msg.description = (String) map.get("description");
			req.message = msg;

			AppSandbox s = OSUtils.getSandbox(L);
			
			// The thumbnail is read only when it is a string path; if the read fails, the stack
			// trace is printed, thumbData stays unset and the share still goes out.
			if(map.get("thumbnail") instanceof String){
				File file = s.resolveFile((String) map.get("thumbnail"));
				try {
					msg.thumbData = FileUtils.readFileToByteArray(file);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			if ("image".equalsIgnoreCase(mediatype)) {
				WXImageObject imageobj = new WXImageObject();
				// Any url starting with "http" (https included) is sent as a remote address;
				// anything else is treated as a sandbox path and resolved to an absolute file
				// path.
				if (url.startsWith("http")) {
					imageobj.imageUrl = url;
				} else {
					imageobj.imagePath = s.resolveFile(url).getAbsolutePath();
				}
				msg.mediaObject = imageobj;
			} else if ("emoticon".equalsIgnoreCase(mediatype)) {
				WXEmojiObject imageobj = new WXEmojiObject();
				try {
					// If the canonical path cannot be built, emojiPath stays unset and the object
					// is attached anyway.
					imageobj.emojiPath = s.resolveFile(url).getCanonicalPath();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				msg.mediaObject = imageobj;
			} else if ("webpage".equalsIgnoreCase(mediatype)) {
				WXWebpageObject imageobj = new WXWebpageObject();
				imageobj.webpageUrl = url;
				msg.mediaObject = imageobj;
			}
		}

		// The scene is matched case-sensitively with equals, unlike kind; any other value leaves
		// req.scene as the request object's default.
		Object scene = map.get("scene");

		if ("session".equals(scene)) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else if ("timeline".equals(scene)) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else if ("favorite".equals(scene)) {
			req.scene = SendMessageToWX.Req.WXSceneFavorite;
		}
		// The table is recorded before sending so that onResp can find its "onResp" function when
		// the SDK answers.
		last = map;
		return api.sendReq(req);
	}

	@SuppressWarnings("unchecked")
	public boolean pay(Map<?, ?> map) {
		if (map == null) {
			return false;
		}

		PayReq req = new PayReq();
		req.transaction = buildTransaction("pay");
		req.appId = wxid;
		// Every payment field is cast straight to String, so the Lua table must hold these values
		// as strings.
		req.packageValue = (String) map.get("package");
		req.nonceStr = (String) map.get("nonceStr");
		req.partnerId = (String) map.get("partnerId");
		req.prepayId = (String) map.get("prepayId");
		req.sign = (String) map.get("sign");
		req.timeStamp = (String) map.get("timeStamp");
		last = map;
		return api.sendReq(req);
	}

	/**
	 * The single pending request table, set by share, pay and auth and cleared by onResp.
	 */
	private Map<?, ?> last;

	@SuppressWarnings("unchecked")
	public boolean auth(Map<?, ?> map) {
		SendAuth.Req req = new SendAuth.Req();
		req.state = (String) map.get("state");
		req.scope = (String) map.get("scope");
		// When the table gives no scope, "snsapi_userinfo" is used.
		if (req.scope == null) {
			req.scope = "snsapi_userinfo";
		}
		last = map;
		return api.sendReq(req);
	}

	private String buildTransaction(final String type) {
		// Appends the current millisecond clock to the type, e.g. "pay" at 12345 ms gives
		// "pay12345"; a null type gives just "12345".
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Requests coming from the SDK are only logged.
	 */
	public void onReq(BaseReq req) {
		System.out.println("onReq");
	}

	@SuppressWarnings("unchecked")
	public void onResp(BaseResp resp) {
		LuaFunction onresp = null;
		// The callback is taken from the most recent request table, so a response is delivered to
		// whichever request was sent last.
		if (last != null) {
			onresp = (LuaFunction) last.get("onResp");
		}
		if (onresp != null) {
			Map<String, Object> respmap = new HashMap<String, Object>();
			respmap.put("errCode", resp.errCode);
			respmap.put("errStr", resp.errStr);
			respmap.put("type", resp.getType());
			respmap.put("openId", resp.openId);
			respmap.put("transaction", resp.transaction);

			// PayResp adds returnKey and SendAuth.Resp adds the code, country, lang, state and url
			// fields; SendMessageToWX.Resp adds nothing beyond the common fields.
			if (resp instanceof PayResp) {
				respmap.put("returnKey", ((PayResp) resp).returnKey);
			} else if (resp instanceof SendMessageToWX.Resp) {

			} else if (resp instanceof SendAuth.Resp) {
				SendAuth.Resp authresp = (SendAuth.Resp) resp;
				respmap.put("code", authresp.code);
				respmap.put("country", authresp.country);
				respmap.put("lang", authresp.lang);
				respmap.put("state", authresp.state);
				respmap.put("url", authresp.url);
			}

			onresp.executeWithoutReturnValue(respmap);
		}

		// Cleared even when no callback was found, so canHandleResponse turns false after any
		// response.
		last = null;
	}

	/**
	 * True only while a request sent by this service is still waiting for its response.
	 */
	public boolean canHandleResponse() {
		return last != null;
	}

	public boolean getInstalled() {
		// Both checks must pass: the app is installed and it supports the API.
		boolean result = this.api.isWXAppInstalled() && this.api.isWXAppSupportAPI();
		if (!result) {
			// The toast is posted to the root activity's UI thread, so this check can be called
			// from a script thread.
			RuntimeContext.getRootActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(RuntimeContext.getRootActivity(), "请先安装微信", 1000).show();
				}
			});

		}
		return result;
	}

}
