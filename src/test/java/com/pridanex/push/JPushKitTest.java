/*
 * Tests the push bridge by sending calls through Start.exec and reading either the printed "=>
 * value" line or the JavaScript that the kit evaluates. It also checks the state the kit keeps in
 * the "jpush" shared preferences. INIT supplies the plugin settings: it announces window.JPushKit
 * and registers the message receiver, except on a device of type tv. Answers to the game are
 * base64 JSON passed to window functions, which base64Arg decodes.
 */
package com.pridanex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pridanex.CocosBaseActivity;
import com.pridanex.Start;
import com.pridanex.ddschool.AppActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** J26 push account, J27 local notifications, J28 push message to the game, J29 push notification opened. */
@RunWith(RobolectricTestRunner.class)
public class JPushKitTest {
    private static final String KIT = "com.pridanex.push.JPushKit.";
    /**
     * The quotes are escaped twice: once for this Java literal and once for the string literal
     * inside the bridge call.
     */
    private static final String INIT = "com.pridanex.AppHelper.initPluginSettings(\"{\\\"JPUSH_APP_ID\\\":\\\"x\\\",\\\"CHANNEL\\\":\\\"c\\\"}\")";

    private static String result(String out) {
        // This takes the text after the first "=> " up to the first newline, so the call's output
        // must begin with its result line.
        return out.substring(out.indexOf("=> ") + 3, out.indexOf('\n'));
    }

    private static JSONObject base64Arg(String out, String function) {
        // The skip of 2 passes over "('". Base64 with NO_WRAP contains no single quote, so the
        // next quote ends the argument.
        int at = out.indexOf(function + "('") + function.length() + 2;
        return JSON.parseObject(new String(Base64.decode(out.substring(at, out.indexOf('\'', at)), Base64.NO_WRAP)));
    }

    private static SharedPreferences prefs() {
        // This is the same preferences file the kit writes, read through the current top activity.
        return Start.top().getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    @Test
    public void pushAccountKeepsStateAndAnswersTheGame() {
        Start.launch();
        // a TV gets no push
        CocosBaseActivity.target_device = "tv";
        // For a TV there is no JS announcement, push stays disabled and the registration ID is
        // empty. The static field is set back to phone afterwards, so the rest of the test runs as
        // a phone.
        assertFalse(Start.exec(INIT).contains("window.JPushKit"));
        assertFalse(((CocosBaseActivity) Start.top()).isPushEnabled);
        assertEquals("", result(Start.exec(KIT + "registrationID()")));
        CocosBaseActivity.target_device = "phone";

        assertTrue(Start.exec(INIT).contains("JS: window.JPushKit='{}'"));
        String id = result(Start.exec(KIT + "registrationID()"));
        // The registration ID is 32 lowercase hex characters.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        // A second init keeps the same ID but stores the new channel c2.
        Start.exec(KIT + "init(\"x\", \"c2\")");
        assertEquals(id, result(Start.exec(KIT + "registrationID()")));
        assertEquals("c2", prefs().getString("channel", ""));
        assertEquals("=> false", Start.exec(KIT + "getConnectionState()").trim());

        // messages queue until the game registers its callback
        assertTrue(Start.exec(KIT + "onCallback(\"a\", \"it's\")").contains(
                "JS: window.__jpush_msg=window.__jpush_msg||[];window.__jpush_msg.push({type:'a',content:'it\\'s'});"));
        Start.exec(KIT + "regCallback(\"window.cb\")");
        // Once a callback name is set, the message goes to that function if it exists and is
        // queued otherwise.
        assertTrue(Start.exec(KIT + "onCallback(\"a\", \"b\")").contains("JS: if(window.cb!=null) {window.cb('a','b')}else{"
                + "window.__jpush_msg=window.__jpush_msg||[];window.__jpush_msg.push({type:'a',content:'b'})}"));

        // The tags arrive comma-separated and are stored as a set. The answer echoes the alias
        // with code 0.
        JSONObject answer = base64Arg(Start.exec("com.pridanex.AppHelper.setPushAliasAndTags(\"u1\", \"t1,\u6807\u7b7e\")"), "window.onPushCallBack");
        assertEquals("setAliasAndTags", answer.getString("type"));
        assertEquals(0, answer.getIntValue("code"));
        assertEquals("u1", answer.getString("alias"));
        assertEquals(new HashSet<>(Arrays.asList("t1", "\u6807\u7b7e")), prefs().getStringSet("tags", null));
        // a bad tag is refused and nothing changes; an empty alias keeps the alias
        answer = base64Arg(Start.exec("com.pridanex.AppHelper.setPushAliasAndTags(\"\", \"ok,bad tag\")"), "window.onPushCallBack");
        // A tag containing a space rejects the whole call with 6005. The alias stays u1 and the
        // two stored tags are untouched.
        assertEquals(6005, answer.getIntValue("code"));
        assertEquals("u1", answer.getString("alias"));
        assertEquals(2, prefs().getStringSet("tags", null).size());

        Start.exec(KIT + "stopPush()");
        // Stop and resume toggle the state reported by isPushStopped.
        assertEquals("=> true", Start.exec(KIT + "isPushStopped()").trim());
        Start.exec(KIT + "resumePush()");
        assertEquals("=> false", Start.exec(KIT + "isPushStopped()").trim());
        Start.exec(KIT + "allowAuth(false)");
        // allowAuth, the mobile number and the crash handler flag are each persisted as
        // preferences.
        assertFalse(prefs().getBoolean("auth", true));
        Start.exec(KIT + "setMobileNumber(\"13800000000\", \"1\")");
        assertEquals("13800000000", prefs().getString("mobile_number", ""));
        Start.exec(KIT + "initCrashHandler()");
        assertTrue(prefs().getBoolean("crash_handler", false));
        Start.exec(KIT + "stopCrashHandler()");
        assertFalse(prefs().getBoolean("crash_handler", true));
    }

    @Test
    public void aliasAndTagOperationsFollowTheServiceRules() {
        Start.launch();
        Start.exec(INIT);
        String forty = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
        String han13 = "\u6807\u6807\u6807\u6807\u6807\u6807\u6807\u6807\u6807\u6807\u6807\u6807\u6807";
        // The result prints as a collection such as "[a, b]". The test strips the brackets, splits
        // on ", " and compares sets, because the order is not checked.
        String kept = result(Start.exec(KIT + "filterValidTags(\"a_1,bad tag,x@y.z|!#$&*+=," + forty + "," + forty + "b,"
                + han13 + "," + han13 + "\u6807,-,\")"));
        // The outcomes fit a 40-byte UTF-8 limit. 40 ASCII letters (40 bytes) and 13 Han
        // characters (39 bytes) pass, while 41 letters and 14 Han characters (42 bytes) fail. The
        // lone "-" and the empty trailing entry are dropped too.
        assertEquals(new HashSet<>(Arrays.asList("a_1", "x@y.z|!#$&*+=", forty, han13)),
                new HashSet<>(Arrays.asList(kept.substring(1, kept.length() - 1).split(", "))));

        Start.exec(KIT + "setAlias(\"u2\", \"1\")");
        assertEquals("u2", prefs().getString("alias", ""));
        // deleteAlias removes the key entirely rather than storing an empty alias.
        Start.exec(KIT + "deleteAlias(\"2\")");
        assertFalse(prefs().contains("alias"));
        // Trace: set {a,b}, add c gives {a,b,c}, delete a gives {b,c}. Adding "d,bad tag" is
        // rejected as a whole, so d is never added.
        Start.exec(KIT + "setTags(\"a,b\", \"3\")");
        Start.exec(KIT + "addTags(\"c\", \"4\")");
        Start.exec(KIT + "deleteTags(\"a\", \"5\")");
        Start.exec(KIT + "addTags(\"d,bad tag\", \"6\")");
        assertEquals(new HashSet<>(Arrays.asList("b", "c")), prefs().getStringSet("tags", null));
        Start.exec(KIT + "cleanTags(\"7\")");
        // cleanTags keeps the key but stores an empty set.
        assertTrue(prefs().getStringSet("tags", null).isEmpty());
        // a sequence that is no number fails before anything is set
        assertTrue(Start.exec(KIT + "setAlias(\"u3\", \"x\")").startsWith("!! "));
        assertFalse(prefs().contains("alias"));
    }

    @Test
    public void localNotificationsArePostedRemovedAndCleared() {
        Activity activity = Start.launch();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // The string id becomes the notification id, so 5 and 6 can be looked up directly.
        Start.exec(KIT + "addLocalNotification(\"5\", \"T5\", \"C5\")");
        Start.exec(KIT + "addLocalNotification(\"6\", \"T6\", \"C6\")");
        assertEquals(2, notifications.size());
        assertEquals("T5", notifications.getNotification(5).extras.getString("android.title"));
        assertEquals("C6", notifications.getNotification(6).extras.getCharSequence("android.text").toString());
        // Only notification 5 is removed, leaving 6 in place.
        Start.exec(KIT + "removeLocalNotification(\"5\")");
        assertEquals(null, notifications.getNotification(5));
        Start.exec(KIT + "clearLocalNotifications()");
        assertEquals(0, notifications.size());
        Start.exec(KIT + "addLocalNotification(\"7\", \"T7\", \"C7\")");
        // clearAllNotifications empties the manager just as clearLocalNotifications does.
        Start.exec(KIT + "clearAllNotifications()");
        assertEquals(0, notifications.size());
        // Nothing is checked after this call.
        Start.exec(KIT + "reportNotificationOpened(\"m1\")");

        assertEquals("=> true", Start.exec(KIT + "areNotificationsEnabled()").trim());
        // Without a rationale flag, the request asks for POST_NOTIFICATIONS directly.
        assertEquals("=> false", Start.exec(KIT + "shouldShowRequestPanel()").trim());
        Start.exec(KIT + "requestNotificationPermission()");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // once refused, the app's notification settings open instead
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        assertEquals("=> true", Start.exec(KIT + "shouldShowRequestPanel()").trim());
        String out = Start.exec(KIT + "requestNotificationPermission()");
        assertTrue(out, out.contains("started: Intent { act=android.settings.APP_NOTIFICATION_SETTINGS"));
        assertTrue(out, out.contains("android.provider.extra.APP_PACKAGE=com.pridanex.ddschool"));
    }

    @Test
    public void pushMessageReachesTheGameOnceTheReceiverIsRegistered() {
        Start.launch();
        String broadcast = "broadcast com.pridanex.ddschool.MESSAGE_RECEIVED_ACTION ";
        // Before INIT no receiver is registered, so the broadcast produces no call to the game.
        assertFalse(Start.exec(broadcast + "{\"message\":\"hi\"}").contains("onPushCMD"));
        Start.exec(INIT);
        // extras is a JSON string nested in the broadcast JSON, and it reaches the game parsed
        // into the "extra" object.
        String out = Start.exec(broadcast + "{\"message\":\"hi\",\"extras\":\"{\\\"k\\\":1}\"}");
        assertTrue(out, out.contains("JS: if(window.onPushCMD!=null){window.onPushCMD('"));
        JSONObject cmd = base64Arg(out, "window.onPushCMD");
        assertEquals("hi", cmd.getString("msg"));
        assertEquals(1, cmd.getJSONObject("extra").getIntValue("k"));
        // Extras that are only a space arrive as an empty object.
        assertEquals("{}", base64Arg(Start.exec(broadcast + "{\"message\":\"m\",\"extras\":\" \"}"), "window.onPushCMD").getString("extra"));
        // a quote, a backslash and a line break in the text reach the game as sent
        String text = "say \"hi\" \\o/\n";
        // JSON.toJSONString escapes the text for the broadcast JSON, and the base64 round trip
        // returns it unchanged.
        assertEquals(text, base64Arg(Start.exec(broadcast + "{\"message\":" + JSON.toJSONString(text) + "}"), "window.onPushCMD").getString("msg"));
    }

    @Test
    public void belowAndroid13AnotherAppsPushBroadcastDoesNotReachTheGame() throws Exception {
        // SDK_INT is forced to 28 before launch, so the receiver is registered under the pre-13
        // rules.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        Start.launch();
        Start.exec(INIT);
        String action = "com.pridanex.ddschool.MESSAGE_RECEIVED_ACTION";
        assertTrue(Start.exec("broadcast " + action + " {\"message\":\"hi\"}").contains("onPushCMD"));
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other";
        shadowOf(Start.top().getPackageManager()).installPackage(other);
        // The same action is sent from the other package's context, and after the 10 ms wait the
        // game has received nothing.
        Start.top().createPackageContext("com.other", 0).sendBroadcast(new Intent(action).putExtra("message", "hi"));
        assertFalse(Start.exec("wait 10").contains("onPushCMD"));
    }

    @Test
    public void openedNotificationAsksAndRelaunchesTheAppWithTheExtras() {
        Start.launch();
        // The extras are the notification's title, content and message id.
        String start = "start com.pridanex.push.NotifyActivity {\"notify_title\":\"T\",\"notify_content\":\"C\",\"cn.jpush.android.MSG_ID\":\"m1\"}";
        Start.exec(start);
        String shown = Start.exec("show");
        // The dialog shows the title and content, followed by two buttons.
        assertTrue(shown, shown.contains("dialog: T | C\n  [\u4e86\u89e3\u66f4\u591a]\n  [\u4e0b\u6b21\u518d\u8bf4]"));
        // The second listed button just returns to AppActivity.
        Start.exec("click \u4e0b\u6b21\u518d\u8bf4");
        assertTrue(Start.top() instanceof AppActivity);

        Start.exec(start);
        Activity first = Start.top();
        // The first listed button starts a new AppActivity instance that carries the
        // notification's extras.
        Start.exec("click \u4e86\u89e3\u66f4\u591a");
        assertTrue(Start.top() instanceof AppActivity);
        assertNotEquals(first, Start.top());
        // getIntentExtras(true) returns the launch intent's extras as base64 JSON.
        String extras = result(Start.exec("com.pridanex.AppHelper.getIntentExtras(true)"));
        JSONObject json = JSON.parseObject(new String(Base64.decode(extras, Base64.NO_WRAP)));
        assertEquals("T", json.getString("notify_title"));
        assertEquals("C", json.getString("notify_content"));
        assertEquals("m1", json.getString("cn.jpush.android.MSG_ID"));
    }
}
