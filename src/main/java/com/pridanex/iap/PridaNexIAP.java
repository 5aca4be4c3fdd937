package com.pridanex.iap;

import android.app.Activity;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * The IAP plugin AppActivity registers with DDIAP: it hands pay results to the game's JS on
 * the GL thread.
 */
public class PridaNexIAP {
    private final Activity activity;

    public PridaNexIAP(Activity activity) {
        this.activity = activity;
    }

    void onPayResult(final int code, final String msg) {
        ((Cocos2dxActivity) activity).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("if(window.onPayResult!=null){window.onPayResult(" + code + ",'" + msg + "')}");
            }
        });
    }
}
