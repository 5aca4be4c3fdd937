// Stand-in for the DingTalk share SDK's factory (com.android.dingtalk.share.ddsharemodule), not
// served by Maven Central: makes the IDDShareApi that reads the DingTalk app's answers.
package com.android.dingtalk.share.ddsharemodule;

import android.content.Intent;

import com.android.dingtalk.share.ddsharemodule.message.BaseResp;

public class DDShareApiFactory {
    public static IDDShareApi createDDShareApi() {
        return new IDDShareApi() {
            @Override
            public boolean handleIntent(Intent intent, IDDAPIEventHandler handler) {
                BaseResp resp = intent == null ? null : BaseResp.fromBundle(intent.getExtras());
                if (resp == null) {
                    return false;
                }
                handler.onResp(resp);
                return true;
            }
        };
    }
}
