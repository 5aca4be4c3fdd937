/*
 * Handles WeChat's callback intent using the app id ShareKit.init stored, so ShareKit must be
 * initialised in this process first. Requests are only logged. Responses are logged, and
 * send-message results are reported to the game.
 */
package com.pridanex.share;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.pridanex.AppHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat's callback activity. The intent is handled in onCreate (the subclass finishes right after).
 */
public class BaseWXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // wxappId is null when ShareKit.init has not run in this process.
        api = WXAPIFactory.createWXAPI(this, ShareKit.getInstance().wxappId, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d(AppHelper.appTag, "weixin onReq type:" + req.getType());
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(AppHelper.appTag, "weixin onResp type:" + resp.getType() + " errCode:" + resp.errCode + " errStr:" + resp.errStr);
        // Only send-message responses become share results; other response types, such as a
        // mini-program launch, are only logged.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            AppHelper.onShareResult("weixin", resp.errCode == BaseResp.ErrCode.ERR_OK);
        }
    }
}
