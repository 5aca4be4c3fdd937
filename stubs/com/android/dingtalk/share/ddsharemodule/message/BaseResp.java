// Stand-in for the DingTalk share SDK's response (com.android.dingtalk.share.ddsharemodule), not
// served by Maven Central: the result the DingTalk app sends back, read from the intent's extras.
package com.android.dingtalk.share.ddsharemodule.message;

import android.os.Bundle;

public class BaseResp {
    static final String KEY_ERR_CODE = "_dd_resp_errcode";
    static final String KEY_ERR_STR = "_dd_resp_errstr";

    public int mErrCode;
    public String mErrStr;

    /** The response in extras, or null when they hold none. */
    public static BaseResp fromBundle(Bundle extras) {
        if (extras == null || !extras.containsKey(KEY_ERR_CODE)) {
            return null;
        }
        BaseResp resp = new BaseResp();
        resp.mErrCode = extras.getInt(KEY_ERR_CODE);
        resp.mErrStr = extras.getString(KEY_ERR_STR);
        return resp;
    }
}
