// Stand-in for the DingTalk share SDK's event handler (com.android.dingtalk.share.ddsharemodule),
// not served by Maven Central: the callback a share result reaches.
package com.android.dingtalk.share.ddsharemodule;

import com.android.dingtalk.share.ddsharemodule.message.BaseResp;

public interface IDDAPIEventHandler {
    void onResp(BaseResp resp);
}
