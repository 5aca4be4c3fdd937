/*
 * Static bridge between the Cocos JavaScript layer and the JPush SDK. Most methods fetch the
 * current Cocos2dx context and forward their string arguments to the matching JPushInterface call,
 * after turning them into int sequence numbers, long ids or comma-split tag sets. init starts the
 * SDK and sets the channel, so it runs before the other SDK calls. Events flow the other way
 * through onCallback, which builds a JavaScript snippet and runs it through AppHelper.callJsFun.
 * That snippet either calls the function named by regCallback or queues the event in
 * window.__jpush_msg. The notification-permission helpers work on the current CocosBaseActivity
 * rather than on the SDK.
 */
package com.pridanex.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushLocalNotification;

import com.pridanex.AppHelper;
import com.pridanex.CocosBaseActivity;
import com.pridanex.utils.PermissionsUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class JPushKit {

    public static String tag = "jpushkit";
    public static String app_key = "";
    /**
     * callbackName decides how onCallback delivers events, and an empty value means queue only.
     * actionName and content keep the most recent event passed to onCallback. channel mirrors the
     * last value given to init or setChannel.
     */
    public static String callbackName = "", actionName = "", content = "", channel = "";

    /**
     * Returns true for null, zero-length or whitespace-only text: "  \t" trims to "" and counts as
     * empty, while " a " does not.
     */
    public static boolean isEmpty(String text) {
        if (text == null) {
            return true;
        } else if (text.length() == 0) {
            return true;
        } else {
            String workingText = text.trim();
            if (workingText.length() == 0) {
                return true;
            }
        }
        return false;
    }

    public static void init(final String App_key, final String channel) {

        // app_key is only stored here; the SDK init call below takes just the context.
        app_key = App_key;
        JPushKit.channel = channel;

        Context context = Cocos2dxActivity.getContext();

        //设置开启日志,发布时请关闭日志
        JPushInterface.setDebugMode(false);
        // Starts the SDK with the Cocos context, then records the channel through the same call
        // that setChannel makes later.
        JPushInterface.init(context);
        JPushInterface.setChannel(context, channel);
        // Assigns the string '{}', not an object literal, to window.JPushKit in the JavaScript
        // layer.
        AppHelper.callJsFun("window.JPushKit='{}'");
    }

    /**
     * cb is spliced verbatim into generated JavaScript by onCallback, so it must be a JS
     * expression naming a function, e.g. window.onPush. It must not be null, since onCallback
     * calls equals on it.
     */
    public static void regCallback(final String cb) {
        callbackName = cb;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the escapes added afterwards are not doubled again:
        // a\b'c becomes a\\b'c and then a\\b\'c. Escaping the quote first would give a\\'c, which
        // ends the literal early.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Stores the event, then runs a snippet that hands (action, data) to the registered callback.
     * If no callback is registered, or its name evaluates to null or undefined in JS, the snippet
     * instead appends {type, content} to the global window.__jpush_msg queue, creating the queue
     * on first use.
     */
    public static void onCallback(final String action, final String data) {
        actionName = action;
        content = data;

        Log.d(AppHelper.appTag, "jpushkit:onCallback:" + callbackName + ":" + action + ":" + data);

        // Both values are escaped because they land inside single-quoted JS literals; a null value
        // passes through escapeJs unchanged and is concatenated as the text null.
        String jsAction = escapeJs(action);
        String jsData = escapeJs(data);

        String cmd = "";
        if (callbackName.equals("")) {
            cmd = "window.__jpush_msg=window.__jpush_msg||[];";
            cmd += "window.__jpush_msg.push({type:'" + jsAction + "',content:'" + jsData + "'});";
        } else {
            // Example: callbackName onPush, action notify and data hi produce if(onPush!=null)
            // {onPush('notify','hi')}else{window.__jpush_msg=window.__jpush_msg||[];window.__jpush_msg.push({type:'notify',content:'hi'})}.
            cmd = "if(" + callbackName + "!=null) {" + callbackName + "('" + jsAction + "','" + jsData + "')}";
            cmd += "else{";
            cmd += "window.__jpush_msg=window.__jpush_msg||[];";
            cmd += "window.__jpush_msg.push({type:'" + jsAction + "',content:'" + jsData + "'})}";
        }
        AppHelper.callJsFun(cmd);

    }

    public static String registrationID() {

        // Reads the SDK's current registration ID for this device synchronously from the context.
        Context context = Cocos2dxActivity.getContext();

        //获取RegistrationID
        return JPushInterface.getRegistrationID(context);

    }

    public static void allowAuth(boolean flag) {
        Context context = Cocos2dxActivity.getContext();
        // Passes the flag to JCollectionAuth.setAuth, the SDK's data-collection authorisation
        // switch.
        JCollectionAuth.setAuth(context, flag);
    }

    public static void stopPush() {
        Context context = Cocos2dxActivity.getContext();

        JPushInterface.stopPush(context);
    }

    public static void resumePush() {
        Context context = Cocos2dxActivity.getContext();

        JPushInterface.resumePush(context);
    }

    public static boolean isPushStopped() {
        Context context = Cocos2dxActivity.getContext();
        return JPushInterface.isPushStopped(context);
    }

    public static void setChannel(final String channel) {
        Context context = Cocos2dxActivity.getContext();
        // Updates the cached field and the SDK together, so channel always matches what the SDK
        // was last told through this class.
        JPushKit.channel = channel;
        JPushInterface.setChannel(context, channel);
    }

    /**
     * Splits on commas into a HashSet, so duplicates collapse and order is lost, then lets the SDK
     * drop invalid tags and returns List.toString text. For example, b,a,b may yield [a, b] in
     * either order. A trailing comma adds no tag because split drops trailing empty strings, but
     * a,,b and an empty input both put an empty string into the set.
     */
    public static String filterValidTags(final String tagsStr) {

        String sp = ",";
        String[] arr = tagsStr.split(sp);
        final Set<String> tags = new HashSet<String>(Arrays.asList(arr));

        Set<String> vertifiedTags = JPushInterface.filterValidTags(tags);

        return Arrays.asList(vertifiedTags.toArray(new String[0])).toString();
    }

    public static void setAlias(final String alias, final String seq) {

        Context context = Cocos2dxActivity.getContext();
        // seq is parsed with Integer.parseInt, so a non-decimal value throws
        // NumberFormatException. The SDK reports it back with the asynchronous result so replies
        // can be matched to requests, and the same holds for every seq parameter below.
        JPushInterface.setAlias(context, Integer.parseInt(seq), alias);
    }

    public static void deleteAlias(final String seq) {
        Context context = Cocos2dxActivity.getContext();
        JPushInterface.deleteAlias(context, Integer.parseInt(seq));
    }

    public static void getAlias(final String seq) {
        Context context = Cocos2dxActivity.getContext();
        JPushInterface.getAlias(context, Integer.parseInt(seq));
    }

    /**
     * Tags are parsed as in filterValidTags, so duplicates collapse. setTags replaces the bound
     * set, while addTags and deleteTags change it incrementally.
     */
    public static void setTags(final String tagsStr, final String seq) {
        String sp = ",";
        String[] arr = tagsStr.split(sp);
        final Set<String> tags = new HashSet<String>(Arrays.asList(arr));

        Context context = Cocos2dxActivity.getContext();

        JPushInterface.setTags(context, Integer.parseInt(seq), tags);
    }

    public static void addTags(final String tagsStr, final String seq) {
        String sp = ",";
        String[] arr = tagsStr.split(sp);
        final Set<String> tags = new HashSet<String>(Arrays.asList(arr));

        Context context = Cocos2dxActivity.getContext();

        JPushInterface.addTags(context, Integer.parseInt(seq), tags);
    }

    public static void deleteTags(final String tagsStr, final String seq) {
        String sp = ",";
        String[] arr = tagsStr.split(sp);
        final Set<String> tags = new HashSet<String>(Arrays.asList(arr));

        Context context = Cocos2dxActivity.getContext();

        JPushInterface.deleteTags(context, Integer.parseInt(seq), tags);
    }

    public static void cleanTags(final String seq) {
        Context context = Cocos2dxActivity.getContext();
        JPushInterface.cleanTags(context, Integer.parseInt(seq));
    }

    public static void getAllTags(final String seq) {
        Context context = Cocos2dxActivity.getContext();
        JPushInterface.getAllTags(context, Integer.parseInt(seq));
    }

    public static void checkTagBindState(final String tag, final String seq) {
        Context context = Cocos2dxActivity.getContext();
        // Checks a single tag, so the string is not comma-split here.
        JPushInterface.checkTagBindState(context, Integer.parseInt(seq), tag);
    }

    public static void setMobileNumber(final String number, final String seq) {
        Context context = Cocos2dxActivity.getContext();
        JPushInterface.setMobileNumber(context, Integer.parseInt(seq), number);
    }

    public static void initCrashHandler() {
        Context context = Cocos2dxActivity.getContext();
        JPushInterface.initCrashHandler(context);
    }

    public static void stopCrashHandler() {
        Context context = Cocos2dxActivity.getContext();
        JPushInterface.stopCrashHandler(context);
    }

    public static boolean getConnectionState() {
        Context context = Cocos2dxActivity.getContext();
        return JPushInterface.getConnectionState(context);
    }

    public static void addLocalNotification(final String id, final String title, final String content) {
        Context context = Cocos2dxActivity.getContext();
        JPushLocalNotification ln = new JPushLocalNotification();
        ln.setTitle(title);
        ln.setContent(content);
        // id is parsed with Long.parseLong and becomes the id that removeLocalNotification later
        // takes; a non-numeric id throws NumberFormatException.
        ln.setNotificationId(Long.parseLong(id));
        JPushInterface.addLocalNotification(context, ln);
    }

    public static void removeLocalNotification(final String id) {
        Context context = Cocos2dxActivity.getContext();
        JPushInterface.removeLocalNotification(context, Long.parseLong(id));
    }

    public static void clearLocalNotifications() {
        Context context = Cocos2dxActivity.getContext();
        JPushInterface.clearLocalNotifications(context);
    }

    public static void reportNotificationOpened(String msgId) {
        Context context = Cocos2dxActivity.getContext();
        JPushInterface.reportNotificationOpened(context, msgId);
    }

    public static void clearAllNotifications() {
        Context context = Cocos2dxActivity.getContext();
        JPushInterface.clearAllNotifications(context);
    }

    public static boolean areNotificationsEnabled() {
        Context context = Cocos2dxActivity.getContext();
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        boolean isOpened = true;
        // NotificationManager.areNotificationsEnabled exists only from API 24, so older devices
        // are reported as enabled without a check.
        if (Build.VERSION.SDK_INT >= 24) {
            isOpened = manager.areNotificationsEnabled();
        }

        return isOpened;
    }

    public static boolean shouldShowRequestPanel() {
        // The cast throws ClassCastException if the current Cocos activity is not a
        // CocosBaseActivity. Below API 23, runtime permission rationale does not exist, so the
        // method returns true there.
        CocosBaseActivity activity = (CocosBaseActivity) Cocos2dxHelper.getActivity();
        boolean shouldShow = true;
        if (Build.VERSION.SDK_INT >= 23) {
            shouldShow = activity.shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS);
        }
        return shouldShow;
    }

    public static void requestNotificationPermission() {
        CocosBaseActivity activity = (CocosBaseActivity) Cocos2dxHelper.getActivity();

        // runOnUiThread puts both the permission request and the settings launch on the main
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // POST_NOTIFICATIONS is a runtime permission only from API 33. There, when no
                // rationale is due (e.g. the permission was never requested), the system
                // permission dialog is used. When a rationale is due, or on older versions, the
                // user is sent to the app's notification settings instead.
                if (Build.VERSION.SDK_INT >= 33) {
                    boolean shouldShow = activity.shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS);
                    Log.d(AppHelper.appTag, "shouldShow>>>>" + shouldShow);
                    if (!shouldShow) {
                        PermissionsUtils.requestPermissions(activity, android.Manifest.permission.POST_NOTIFICATIONS);
                        return;
                    }
                }
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                // The literal app_package and app_uid keys and Settings.EXTRA_APP_PACKAGE all
                // identify this app, so whichever keys the settings screen reads point to it.
                intent.putExtra("app_package", activity.getPackageName());
                intent.putExtra("app_uid", activity.getApplicationInfo().uid);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                activity.startActivity(intent);
            }
        });
    }
}
