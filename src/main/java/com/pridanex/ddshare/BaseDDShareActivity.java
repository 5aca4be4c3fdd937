/*
 * DingTalk's share callback: the SDK reads the result from the launching intent and passes it to
 * onResp, and the activity finishes without showing anything.
 */
package com.pridanex.ddshare;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDAPIEventHandler;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.BaseResp;
import com.pridanex.AppHelper;

/**
 * DingTalk's callback activity: the share result in the intent goes to the game, then it closes.
 */
public class BaseDDShareActivity extends Activity implements IDDAPIEventHandler {

    private IDDShareApi mIDDShareApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIDDShareApi = DDShareApiFactory.createDDShareApi();
        mIDDShareApi.handleIntent(getIntent(), this);
        // Finishing here, after the intent was handed over, keeps this activity from staying on
        // top of the game.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(AppHelper.appTag, "dingding share errCode:" + resp.mErrCode + " errStr:" + resp.mErrStr);
        // Error code 0 counts as a successful share; any other code is reported to the game as a
        // failure under "dingding".
        AppHelper.onShareResult("dingding", resp.mErrCode == 0);
    }
}
