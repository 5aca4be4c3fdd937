/*
 * Stand-in for the JPush SDK's JPushMessageService (the SDK is not served by Maven Central): the Service
 * base the app's push.PushMsgService extends. The SDK hands a push server's messages to it; there is no
 * push server here, so nothing comes to it and it offers no binding.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JPushMessageService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
