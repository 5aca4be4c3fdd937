/*
 * Stand-in for the JPush SDK's JPushInterface (the SDK is not served by Maven Central, and its push server
 * cannot be had). It keeps what the calls set (registration id, channel, alias, tags, mobile number,
 * stopped, badge, crash handler) in the app's preferences ("jpush"), checks tags by the service's documented
 * rule (letters, digits, _, Chinese characters and @!#$&*+=.|, at most 40 bytes of UTF-8), posts local
 * notifications as Android notifications, and tells that no push server is connected. Answers the app's
 * message service would get from the server are logged.
 */
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.jpush.android.data.JPushLocalNotification;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class JPushInterface {
    private static final String TAG = "JPushInterface";
    private static final String CHANNEL_ID = "local";
    // the service's documented codes: a tag with other characters, a tag over 40 bytes
    private static final int INVALID_TAG = 6005, TAG_TOO_LONG = 6006;
    private static final Pattern TAG_CHARS = Pattern.compile("[\\p{IsHan}A-Za-z0-9_@!#$&*+=.|]+");
    private static boolean debugMode;
    private static Thread.UncaughtExceptionHandler previousHandler;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    private static void debug(String message) {
        if (debugMode) {
            Log.d(TAG, message);
        }
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** Makes the registration id once; later inits keep it. */
    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getString("registration_id", "").isEmpty()) {
            // This stub makes the id on the device as a random UUID, present as soon as init
            // returns. The real SDK gets it from the push server, so there it can still be empty
            // right after init.
            prefs.edit().putString("registration_id", UUID.randomUUID().toString().replace("-", "")).apply();
        }
        debug("init, registration id " + getRegistrationID(context));
    }

    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registration_id", "");
    }

    public static void setChannel(Context context, String channel) {
        prefs(context).edit().putString("channel", channel).apply();
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean("stopped", true).apply();
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean("stopped", false).apply();
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }

    /** No push server is connected. */
    public static boolean getConnectionState(Context context) {
        return false;
    }

    private static int tagCode(String tag) {
        if (tag == null || !TAG_CHARS.matcher(tag).matches()) {
            return INVALID_TAG;
        }
        return tag.getBytes(StandardCharsets.UTF_8).length > 40 ? TAG_TOO_LONG : 0;
    }

    private static int tagsCode(Set<String> tags) {
        for (String tag : tags) {
            if (tagCode(tag) != 0) {
                return tagCode(tag);
            }
        }
        return 0;
    }

    public static Set<String> filterValidTags(Set<String> tags) {
        Set<String> valid = new LinkedHashSet<>();
        for (String tag : tags) {
            if (tagCode(tag) == 0) {
                valid.add(tag);
            }
        }
        return valid;
    }

    private static Set<String> tags(Context context) {
        return new LinkedHashSet<>(prefs(context).getStringSet("tags", new HashSet<String>()));
    }

    /** A null alias or null tags leave that value as it is; an empty set clears the tags. The answer comes on the main thread. */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags, final TagAliasCallback callback) {
        SharedPreferences prefs = prefs(context);
        final int code = tags == null ? 0 : tagsCode(tags);
        if (code == 0) {
            SharedPreferences.Editor editor = prefs.edit();
            if (alias != null) {
                editor.putString("alias", alias);
            }
            if (tags != null) {
                editor.putStringSet("tags", new HashSet<>(tags));
            }
            editor.apply();
        }
        final String answerAlias = alias != null ? alias : prefs.getString("alias", "");
        final Set<String> answerTags = tags != null ? tags : tags(context);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.gotResult(code, answerAlias, answerTags);
                }
            });
        }
    }

    public static void setAlias(Context context, int sequence, String alias) {
        prefs(context).edit().putString("alias", alias).apply();
        Log.i(TAG, "alias set, sequence " + sequence + ": " + alias);
    }

    public static void deleteAlias(Context context, int sequence) {
        prefs(context).edit().remove("alias").apply();
        Log.i(TAG, "alias deleted, sequence " + sequence);
    }

    public static void getAlias(Context context, int sequence) {
        Log.i(TAG, "alias, sequence " + sequence + ": " + prefs(context).getString("alias", ""));
    }

    private static void putTags(Context context, int sequence, Set<String> tags, Set<String> result) {
        int code = tagsCode(tags);
        if (code == 0) {
            prefs(context).edit().putStringSet("tags", result).apply();
        }
        Log.i(TAG, "tags, sequence " + sequence + ", code " + code + ": " + tags(context));
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        putTags(context, sequence, tags, new HashSet<>(tags));
    }

    public static void addTags(Context context, int sequence, Set<String> tags) {
        Set<String> result = tags(context);
        result.addAll(tags);
        putTags(context, sequence, tags, result);
    }

    public static void deleteTags(Context context, int sequence, Set<String> tags) {
        Set<String> result = tags(context);
        result.removeAll(tags);
        putTags(context, sequence, tags, result);
    }

    public static void cleanTags(Context context, int sequence) {
        putTags(context, sequence, new HashSet<String>(), new HashSet<String>());
    }

    public static void getAllTags(Context context, int sequence) {
        Log.i(TAG, "tags, sequence " + sequence + ": " + tags(context));
    }

    public static void checkTagBindState(Context context, int sequence, String tag) {
        Log.i(TAG, "tag " + tag + " bound, sequence " + sequence + ": " + tags(context).contains(tag));
    }

    public static void setMobileNumber(Context context, int sequence, String mobileNumber) {
        prefs(context).edit().putString("mobile_number", mobileNumber).apply();
        Log.i(TAG, "mobile number set, sequence " + sequence);
    }

    /** Crashes are logged, then passed to the handler that was there before. */
    public static synchronized void initCrashHandler(Context context) {
        if (previousHandler == null) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            final Thread.UncaughtExceptionHandler previous = previousHandler;
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable error) {
                    Log.e(TAG, "crash in " + thread.getName(), error);
                    if (previous != null) {
                        previous.uncaughtException(thread, error);
                    }
                }
            });
        }
        prefs(context).edit().putBoolean("crash_handler", true).apply();
    }

    public static synchronized void stopCrashHandler(Context context) {
        if (previousHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
            previousHandler = null;
        }
        prefs(context).edit().putBoolean("crash_handler", false).apply();
    }

    public static void setBadgeNumber(Context context, int number) {
        // This stub only stores the number, whereas the real SDK sets the launcher badge on
        // devices that support one.
        prefs(context).edit().putInt("badge", number).apply();
    }

    /** Page statistics go to the push server, which is not here. */
    public static void onResume(Context context) {
        debug("resume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        debug("pause " + context.getClass().getName());
    }

    public static void reportNotificationOpened(Context context, String msgId) {
        Log.i(TAG, "notification " + msgId + " opened; no push server to report it to");
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Posts the notification now; tapping it opens the app. */
    public static void addLocalNotification(Context context, JPushLocalNotification notification) {
        NotificationManager manager = manager(context);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        int icon = context.getApplicationInfo().icon;
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        builder.setContentTitle(notification.getTitle())
                .setContentText(notification.getContent())
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setAutoCancel(true);
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        int id = (int) notification.getNotificationId();
        manager.notify(id, builder.build());
        Set<String> ids = new HashSet<>(prefs(context).getStringSet("local_ids", new HashSet<String>()));
        ids.add(String.valueOf(id));
        prefs(context).edit().putStringSet("local_ids", ids).apply();
    }

    public static void removeLocalNotification(Context context, long notificationId) {
        manager(context).cancel((int) notificationId);
        Set<String> ids = new HashSet<>(prefs(context).getStringSet("local_ids", new HashSet<String>()));
        ids.remove(String.valueOf((int) notificationId));
        prefs(context).edit().putStringSet("local_ids", ids).apply();
    }

    /** Removes the local notifications only. */
    public static void clearLocalNotifications(Context context) {
        for (String id : prefs(context).getStringSet("local_ids", new HashSet<String>())) {
            manager(context).cancel(Integer.parseInt(id));
        }
        prefs(context).edit().remove("local_ids").apply();
    }

    public static void clearAllNotifications(Context context) {
        manager(context).cancelAll();
        prefs(context).edit().remove("local_ids").apply();
    }
}
