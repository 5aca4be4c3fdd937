/*
 * Runs BaseWXEntryActivity's onCreate, then finishes at once so it never stays on screen.
 */
package com.pridanex.ddschool.wxapi;

import android.os.Bundle;

import com.pridanex.share.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        finish();
    }
}
