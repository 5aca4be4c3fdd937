/*
 * Static helpers that each forward their arguments unchanged to a framework call needing a newer
 * API level. The callers keep the version checks themselves.
 */
package com.pridanex.utils;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.pridanex.CocosBaseActivity;

/**
 * 封装需要较高API版本的调用。
 */
public final class ApiCompat {

    /**
     * 创建一个通知渠道。
     *
     * @param channelId   渠道ID。
     * @param channelName 渠道名称。
     * @param importance  渠道优先级，如 NotificationManager.IMPORTANCE_HIGH 等。
     */
    public static NotificationChannel createNotificationChannel(final String channelId, final CharSequence channelName, final int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }

    /**
     * registerMessageReceiver uses this only on API 33 and up, passing RECEIVER_NOT_EXPORTED as
     * the flags.
     */
    public static Intent registerReceiver(final CocosBaseActivity activity, final BroadcastReceiver receiver, final IntentFilter filter, final int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static boolean shouldShowRationale(final CocosBaseActivity activity, final String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
