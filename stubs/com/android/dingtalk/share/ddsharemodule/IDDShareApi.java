// Stand-in for the DingTalk share SDK's API (com.android.dingtalk.share.ddsharemodule), not served
// by Maven Central: only the member BaseDDShareActivity calls.
package com.android.dingtalk.share.ddsharemodule;

import android.content.Intent;

public interface IDDShareApi {
    /** Hands the response the DingTalk app sent in intent to handler; false when it holds none. */
    boolean handleIntent(Intent intent, IDDAPIEventHandler handler);
}
