/*
 * Launches the game activity and checks what it passes to the game: deep-link queries and JSON
 * extras through getIntentExtras, JS calls, and the multi-touch setting. It also covers plugin
 * settings that set up sharing and push, and the debug settings screen. That screen opens on a
 * volume key sequence and reads, saves and deletes debug.cfg in the files dir.
 */
package com.pridanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;
import android.widget.EditText;

import com.pridanex.ddschool.AppActivity;
import com.pridanex.debugger.DebuggerActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** J1 launch, J2 plugin settings, J15 debug settings. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Twenty volume key presses (24 is up, 25 is down) in the order that opens the debug settings.
     */
    private static final String DEBUG_KEYS = "key 24 24 24 24 25 25 25 25 24 25 24 25 24 24 25 25 24 24 24 24";

    @Test
    public void launchHandsDeepLinksAndExtrasToTheGame() {
        Activity activity = Start.launch();
        assertTrue(activity instanceof AppActivity);
        assertEquals("phone", CocosBaseActivity.target_device);
        // Multi-touch starts off; the flag is read by reflection.
        assertFalse((Boolean) ReflectionHelpers.getField(((AppActivity) activity).getGLSurfaceView(), "mMultipleTouchEnabled"));

        Start.exec("start com.pridanex.ddschool.AppActivity ddschool:?a=1");
        // false reads the extras without consuming them, while true reads and clears them, so a
        // second true read is empty.
        assertTrue(Start.exec("com.pridanex.AppHelper.getIntentExtras(false)").contains("=> a=1"));
        assertTrue(Start.exec("com.pridanex.AppHelper.getIntentExtras(true)").contains("=> a=1"));
        assertEquals("=> \n", Start.exec("com.pridanex.AppHelper.getIntentExtras(true)"));

        // Both the ddschool: and pridanex: schemes pass their query through; any other scheme
        // yields nothing.
        Start.exec("start com.pridanex.ddschool.AppActivity pridanex:?b=2");
        assertTrue(Start.exec("com.pridanex.AppHelper.getIntentExtras(true)").contains("=> b=2"));
        Start.exec("start com.pridanex.ddschool.AppActivity other:?c=3");
        assertEquals("=> \n", Start.exec("com.pridanex.AppHelper.getIntentExtras(true)"));

        // A base64_string value is returned exactly as given.
        Start.exec("start com.pridanex.ddschool.AppActivity {\"base64_string\":\"eyJ4IjoxfQ==\"}");
        assertTrue(Start.exec("com.pridanex.AppHelper.getIntentExtras(true)").contains("=> eyJ4IjoxfQ=="));
        Start.exec("start com.pridanex.ddschool.AppActivity {\"k\":\"v\"}");
        // Any other JSON extra comes back as NO_WRAP Base64 of the JSON text; substring(3) drops
        // the => prefix.
        String extras = Start.exec("com.pridanex.AppHelper.getIntentExtras(true)").substring(3).trim();
        assertEquals("{\"k\":\"v\"}", new String(Base64.decode(extras, Base64.NO_WRAP)));

        assertTrue(Start.exec("com.pridanex.AppHelper.callJsFun(\"window.x=1\")").contains("JS: window.x=1"));
        Start.exec("com.pridanex.AppHelper.setMultipleTouchEnabled(true)");
        // Start.top() is the current activity after the restarts above.
        assertTrue((Boolean) ReflectionHelpers.getField(((AppActivity) Start.top()).getGLSurfaceView(), "mMultipleTouchEnabled"));
    }

    @Test
    public void pluginSettingsSetUpCloudShareAndPush() {
        Start.launch();
        // The escaped JSON text carries the share app id, push id and channel keys.
        String out = Start.exec("com.pridanex.AppHelper.initPluginSettings(\"{\\\"WX_APP_ID\\\":\\\"wx1\\\",\\\"JPUSH_APP_ID\\\":\\\"jp\\\",\\\"CHANNEL\\\":\\\"c\\\"}\")");
        assertTrue(out, out.contains("JS: window._pridanex_cos_version = 1;"));
        assertEquals("wx1", com.pridanex.share.ShareKit.getInstance().wxappId);
        assertTrue(((CocosBaseActivity) Start.top()).isPushEnabled);
        boolean registered = false;
        // Push counts as set up only if a PushMsgReceiver is registered for the message-received
        // action.
        for (android.content.BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new android.content.Intent(CocosBaseActivity.MESSAGE_RECEIVED_ACTION))) {
            registered |= receiver instanceof CocosBaseActivity.PushMsgReceiver;
        }
        assertTrue(registered);
    }

    @Test
    public void volumeKeysOpenDebugSettingsThatSaveDeleteAndClose() throws Exception {
        Start.launch();
        File config = new File(Start.top().getFilesDir(), "debug.cfg");
        Files.write(config.toPath(), "ws://127.0.0.1\n1\n2\n3".getBytes());
        // A short key sequence must not open the settings.
        Start.exec("key 24 24 25");
        assertTrue(Start.top() instanceof AppActivity);

        Start.exec(DEBUG_KEYS);
        assertTrue(Start.top() instanceof DebuggerActivity);
        assertEquals("ws://127.0.0.1", ((EditText) Start.top().findViewById(com.pridanex.base.R.id.debugUrlTxt)).getText().toString());
        assertEquals("3", ((EditText) Start.top().findViewById(com.pridanex.base.R.id.debugFilePortTxt)).getText().toString());

        Start.exec("type debugCmdPortTxt 9000");
        Start.exec("click Save");
        assertEquals("ws://127.0.0.1\n9000\n2\n3", new String(Files.readAllBytes(config.toPath())));
        Start.exec("click Delete");
        assertFalse(config.exists());
        // settings that cannot be written show the error alone
        assertTrue(config.mkdir());
        String out = Start.exec("click Save");
        assertTrue(out, out.contains("toast: Can't write settings:") && !out.contains("!!") && !out.contains("success"));
        Start.exec("click Exit settings");
        assertTrue(Start.top() instanceof AppActivity);
    }
}
