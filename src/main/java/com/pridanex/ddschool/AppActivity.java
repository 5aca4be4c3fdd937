/*
 * Main Cocos activity: after the base setup it disables multi-touch on the GL view and installs a
 * PridaNexIAP bound to this activity as DDIAP's payment plugin.
 */
package com.pridanex.ddschool;

import android.os.Bundle;

import com.pridanex.CocosBaseActivity;
import com.pridanex.iap.DDIAP;
import com.pridanex.iap.PridaNexIAP;

public class AppActivity extends CocosBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getGLSurfaceView().setMultipleTouchEnabled(false);

        DDIAP.setIapPlugin(new PridaNexIAP(this));
    }
}
