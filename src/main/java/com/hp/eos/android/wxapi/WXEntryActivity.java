/*
 * Receives WeChat SDK callback intents and routes them to the registered "weixin" service.
 * onCreate and onNewIntent hand the current intent to that service's api, which calls back onReq
 * or onResp on this activity, and both forward to the same service. The activity finishes once a
 * response has been handled, or at once when no such service is registered.
 */
package com.hp.eos.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.LUA_WeixinService;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        final LUA_WeixinService weixinService = (LUA_WeixinService)ESRegistry.getInstance().getService("weixin");
        // weixin is registered only when the app has a WeChat id; without it there is no one to answer.
        if (weixinService == null) {
            finish();
            return;
        }
        weixinService.api.handleIntent(getIntent(), this);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed so the getIntent call below hands the newly delivered intent to the
        // SDK rather than the one the activity was first started with.
        setIntent(intent);

        final LUA_WeixinService weixinService = (LUA_WeixinService)ESRegistry.getInstance().getService("weixin");
        if (weixinService == null) {
            finish();
            return;
        }
        weixinService.api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        final LUA_WeixinService weixinService = (LUA_WeixinService)ESRegistry.getInstance().getService("weixin");
        weixinService.onReq(req);
    }

    @Override
    public void onResp(BaseResp resp) {
        final LUA_WeixinService weixinService = (LUA_WeixinService)ESRegistry.getInstance().getService("weixin");
        weixinService.onResp(resp);
        finish();
    }
}
