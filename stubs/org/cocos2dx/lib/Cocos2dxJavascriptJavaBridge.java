/*
 * Stand-in for the Cocos2d-x JavaScript bridge. The engine would run the script in the game; this
 * stand-in logs it under the tag "Cocos2dxJavascriptJavaBridge" and prints it, so a run or a test
 * reads what the game was told.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static int evalString(String script) {
        Log.i(TAG, script);
        System.out.println("JS: " + script);
        return 0;
    }
}
