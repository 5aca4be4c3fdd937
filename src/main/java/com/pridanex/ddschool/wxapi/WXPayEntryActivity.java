/*
 * Receives WeChat payment callbacks. An IWXAPI built with ShareKit's app id passes the launching
 * intent to this handler, and also any intent delivered later to the running instance. onResp
 * turns the payment result into a DDIAP.onPayResult call and closes the activity.
 */
package com.pridanex.ddschool.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pridanex.iap.DDIAP;
import com.pridanex.share.ShareKit;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "com.pridanex.ddschool.wxapi.WXPayEntryActivity";

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, ShareKit.getInstance().wxappId);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updating the stored intent keeps getIntent in line with the intent just handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d(TAG, "onReq-onPayFinish, errCode = " + req.toString().substring(0,6));
    }

    @Override
    public void onResp(final BaseResp resp) {
        // Codes sent to DDIAP are 0 for success, 1 when the user cancelled and 2 for any other
        // error code. Every response finishes the activity.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            DDIAP.onPayResult(0, "支付成功");
        } else {
            DDIAP.onPayResult(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? 1 : 2, "支付失败");
        }
        finish();
    }
}
