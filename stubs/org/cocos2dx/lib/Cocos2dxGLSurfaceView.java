/*
 * Stand-in for the Cocos2d-x engine's GL view: a plain GLSurfaceView that keeps the multi-touch
 * setting the engine would apply to its touch handling.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private boolean mMultipleTouchEnabled = true;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setFocusableInTouchMode(true);
    }

    public void setMultipleTouchEnabled(boolean multipleTouchEnabled) {
        mMultipleTouchEnabled = multipleTouchEnabled;
    }

}
