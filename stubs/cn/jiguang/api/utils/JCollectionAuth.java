/*
 * Stand-in for the JPush SDK's JCollectionAuth (the SDK is not served by Maven Central): the user's consent
 * to the SDK's data collection, kept in the app's preferences ("jpush") beside the other push state.
 */
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
    public static void setAuth(Context context, boolean auth) {
        context.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit().putBoolean("auth", auth).apply();
    }
}
