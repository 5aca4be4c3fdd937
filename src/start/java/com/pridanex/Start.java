/*
 * Runs the app inside Robolectric and drives it from a script. run launches the launcher activity,
 * then passes each line of the file named by the start.file property to exec and prints its
 * output. exec handles a verb (wait, grant, start, key, broadcast, pick, camera, media, type,
 * click, show) or treats the line as a static Java call, then calls settle. settle advances the
 * main looper and GL queue, starts and finishes activities and answers the device's part until
 * nothing changes. All helpers share the static activity stack, the request codes, the pending
 * picker requester, the seen counters and the out buffer. launch must come first, because call and
 * settle use the bottom activity's GL thread.
 */
package com.pridanex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app in its host, Robolectric, as the launcher starts it, then plays the engine's and the
 * device's part from the lines of the file named by -Dstart.file (see README). Tests drive the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Controllers in start order with the top last. Index 0 is the activity whose GL thread runs
     * calls.
     */
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Parallel to stack, index for index, holding the request code each activity was started with,
     * or -1.
     */
    private static final List<Integer> requestCodes = new ArrayList<>();
    /**
     * The activity waiting on an outside activity started for a result; the next "pick" line
     * consumes it.
     */
    private static Activity waitingActivity;
    private static int waitingRequestCode;
    private static TextToSpeech engine;
    /**
     * How many of the current engine's spoken texts are already printed; reset when a new engine
     * appears.
     */
    private static int spokenSeen;
    /**
     * How many application toasts are already printed; launch sets it so earlier toasts are
     * skipped.
     */
    private static int toastsSeen;
    /**
     * Replaced by each exec and filled by print.
     */
    private static StringBuilder out = new StringBuilder();

    @Test
    public void run() throws Exception {
        launch();
        for (String line : Files.readAllLines(new File(System.getProperty("start.file")).toPath())) {
            // Only a # in the first column marks a comment; an indented "# x" is executed.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            for (String printed : exec(line).split("\n")) {
                // The console omits the JS lines that exec returns; callers of exec still get
                // them.
                if (!printed.isEmpty() && !printed.startsWith("JS: ")) {
                    System.out.println(printed);
                }
            }
        }
    }

    /** Starts App and the manifest's launcher activity, with no runtime permission granted. */
    public static Activity launch() {
        // A new process: the FileProvider's paths are read anew from this launch's data dir.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // Clears static state so launch can be called again in the same JVM.
        stack.clear();
        requestCodes.clear();
        waitingActivity = null;
        engine = null;
        // The device's text-to-speech engine speaks these languages.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        Application app = RuntimeEnvironment.getApplication();
        toastsSeen = shadowOf(app).getShownToasts().size();
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // -1 because the launcher start expects no result.
        startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        // Lets activities started during creation join the stack before top is returned.
        settle();
        return top();
    }

    public static Activity top() {
        // Null on an empty stack; startRequested relies on this.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs one line and returns what it printed: results, the scripts the game was told and what the line shows. */
    public static String exec(String line) {
        out = new StringBuilder();
        // The number of JS log lines before the line runs, so only new scripts are printed
        // afterwards.
        int seen = scripts().size();
        try {
            // The verb is the text before the first whitespace run; "wait 500" gives verb wait and
            // rest "500".
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "wait":
                    pass(Long.parseLong(rest));
                    break;
                case "grant":
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(rest.split("\\s+"));
                    break;
                case "start":
                    startActivity(intent(rest), -1);
                    break;
                case "key":
                    for (String code : rest.split("\\s+")) {
                        long now = SystemClock.uptimeMillis();
                        // Each code gets a down and an up event with the same timestamp; "key 4"
                        // sends one back-key press.
                        top().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, Integer.parseInt(code), 0));
                        top().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, Integer.parseInt(code), 0));
                    }
                    break;
                case "broadcast":
                    Intent broadcast = intent(rest);
                    // The class word becomes the action and the component is cleared, so the
                    // broadcast is implicit but limited to the app's package.
                    broadcast.setAction(broadcast.getComponent().getClassName()).setComponent(null);
                    RuntimeEnvironment.getApplication().sendBroadcast(broadcast.setPackage(top().getPackageName()));
                    break;
                case "pick":
                    Activity requester = waitingActivity;
                    waitingActivity = null;
                    ActivityController<? extends Activity> waited = null;
                    for (ActivityController<? extends Activity> controller : stack) {
                        // Keeps the last controller on the stack whose activity is the requester.
                        waited = controller.get() == requester ? controller : waited;
                    }
                    // Paused while the picker was up, the requester gets the result, then resumes.
                    if (waited != null) {
                        waited.pause();
                    }
                    // "pick cancel" returns RESULT_CANCELED with no data. Any other rest is a
                    // path, returned as a file Uri of its absolute form.
                    shadowOf(requester).callOnActivityResult(waitingRequestCode, rest.equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                            rest.equals("cancel") ? null : new Intent().setData(Uri.fromFile(new File(rest).getAbsoluteFile())));
                    if (waited != null) {
                        waited.resume();
                    }
                    break;
                case "camera":
                    camera(rest);
                    break;
                case "media":
                    media(rest);
                    break;
                case "type":
                    String[] idText = rest.split("\\s+", 2);
                    ((TextView) top().findViewById(top().getResources().getIdentifier(idText[0], "id", top().getPackageName()))).setText(idText.length > 1 ? idText[1] : "");
                    break;
                case "click":
                    click(rest);
                    break;
                case "show":
                    show();
                    break;
                default:
                    // Any unknown verb is taken as a game call.
                    call(line.trim());
            }
        } catch (Throwable e) {
            // A failing line is printed and logged, and the script goes on. settle still runs
            // below.
            print("!! " + e);
            Log.e("Start", "line failed: " + line, e);
        }
        settle();
        List<String> scripts = scripts();
        // Math.min keeps the start inside the list if it now holds fewer lines than were counted.
        for (int i = Math.min(seen, scripts.size()); i < scripts.size(); i++) {
            print("JS: " + scripts.get(i));
        }
        return out.toString();
    }

    /** A game call, class.method(JSON literals), made on the GL thread as the engine's bridge makes it. */
    private static void call(String line) throws Exception {
        // "com.pridanex.AppHelper.foo(1, \"a\")": the class is the part before the last dot ahead
        // of '(', and the method name is after it.
        int open = line.indexOf('(');
        String target = line.substring(0, open);
        final Class<?> cls = Class.forName(target.substring(0, target.lastIndexOf('.')));
        String name = target.substring(target.lastIndexOf('.') + 1);
        // The text between the first '(' and the last ')' is wrapped in brackets and parsed as a
        // JSON array; "()" gives no arguments.
        JSONArray args = JSON.parseArray("[" + line.substring(open + 1, line.lastIndexOf(')')) + "]");
        for (final Method method : cls.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            int contexts = 0;
            for (Class<?> type : types) {
                // Parameters that can take an Activity (Activity, Context, Object and the like)
                // are filled with top() and need no script argument.
                contexts += type.isAssignableFrom(Activity.class) ? 1 : 0;
            }
            // The overload is chosen by name and by the count of non-context parameters; the first
            // match in getMethods order wins.
            if (!method.getName().equals(name) || types.length - contexts != args.size()) {
                continue;
            }
            final Object[] values = new Object[types.length];
            for (int i = 0, a = 0; i < types.length; i++) {
                // Script arguments fill the remaining parameters in order. File parameters are
                // built from a string; fastjson converts the others to the parameter type.
                values[i] = types[i].isAssignableFrom(Activity.class) ? top()
                        : types[i] == File.class ? new File(args.getString(a++)) : args.getObject(a++, types[i]);
            }
            // invoke with a null receiver, so only static methods can be called this way.
            FutureTask<Object> task = new FutureTask<>(() -> method.invoke(null, values));
            ((Cocos2dxActivity) stack.get(0).get()).runOnGLThread(task);
            // Keeps the main looper running while waiting, so a call that waits for main-thread
            // work can finish.
            while (!task.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            // An exception from the method comes out as an ExecutionException, which exec prints.
            Object result = task.get();
            print(method.getReturnType() == void.class ? "=>" : "=> " + result);
            return;
        }
        throw new NoSuchMethodException(line);
    }

    /** Runs the main looper and the GL queue until both are idle, starting the activities the app asked for. */
    public static void settle() {
        // Stops after 50 rounds even if work keeps appearing, so a loop that always posts more
        // cannot hang the run.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            int scripts = scripts().size();
            if (!stack.isEmpty()) {
                CountDownLatch glIdle = new CountDownLatch(1);
                ((Cocos2dxActivity) stack.get(0).get()).runOnGLThread(glIdle::countDown);
                try {
                    glIdle.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // A plain | so all three steps run every round; with || a start would skip finishing
            // and the device.
            boolean moved = startRequested() | finishDone() | device();
            // Done only when no activity moved, no script was logged and the main looper has
            // nothing due.
            if (!moved && scripts == scripts().size() && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /** The device's part: a new text-to-speech engine answers its init; spoken texts and new toasts are printed. */
    private static boolean device() {
        boolean moved = false;
        TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A new engine is detected by identity; each TTSTool.init creates one.
        if (last != null && last != engine) {
            engine = last;
            spokenSeen = 0;
            // Answers SUCCESS; the app then sets a language that launch made available.
            shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            moved = true;
        }
        List<String> spoken = engine == null ? new ArrayList<>() : shadowOf(engine).getSpokenTextList();
        for (; spokenSeen < spoken.size(); spokenSeen++) {
            print("spoke: " + spoken.get(spokenSeen));
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            // The toast text is read by reflection from the shadow's "text" field.
            print("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        }
        return moved;
    }

    private static void pass(long ms) throws InterruptedException {
        // Each 20 ms step sleeps in real time for background threads and advances the main looper
        // clock by 20 ms for delayed posts; "wait 100" takes about five steps.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            settle();
        }
    }

    private static boolean startRequested() {
        ShadowActivity.IntentForResult forResult;
        Intent started;
        boolean moved = false;
        Application app = RuntimeEnvironment.getApplication();
        // Drains every start recorded on the application.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            forResult = top() == null ? null : shadowOf(top()).getNextStartedActivityForResult();
            // A request code is used only when the top activity's next for-result record holds
            // this same Intent object; otherwise -1.
            int requestCode = forResult != null && forResult.intent == started ? forResult.requestCode : -1;
            ComponentName component = started.getComponent();
            // Activities in the app's package are really started. Others are only printed, and a
            // for-result one is remembered for "pick".
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                startActivity(started, requestCode);
                moved = true;
            } else {
                print("started: " + started + (started.getExtras() != null ? " " + started.getExtras() : ""));
                if (requestCode >= 0) {
                    waitingActivity = top();
                    waitingRequestCode = requestCode;
                }
            }
        }
        return moved;
    }

    private static void startActivity(Intent intent, int requestCode) {
        try {
            Application app = RuntimeEnvironment.getApplication();
            ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            // With CLEAR_TASK, every activity is finished and destroyed before the new one starts.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) {
                    stack.get(stack.size() - 1).get().finish();
                    finishDone();
                }
            }
            // Any launch mode other than standard reuses an existing instance of the class. The
            // activities above it are finished, and it gets the intent through onNewIntent.
            for (int i = stack.size() - 1; i >= 0 && info.launchMode != ActivityInfo.LAUNCH_MULTIPLE; i--) {
                ActivityController<? extends Activity> controller = stack.get(i);
                if (controller.get().getClass().getName().equals(info.name)) {
                    while (stack.size() > i + 1) {
                        top().finish();
                        finishDone();
                    }
                    controller.pause().newIntent(intent).resume();
                    return;
                }
            }
            if (top() != null) {
                // The old top is paused before the new one is created.
                stack.get(stack.size() - 1).pause();
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
            // setup runs the new activity through create, start and resume.
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            requestCodes.add(requestCode);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Destroys finished activities; a result goes back to the activity below, which resumes. */
    private static boolean finishDone() {
        boolean moved = false;
        // Walks top-down so removing an entry does not shift the indices still to be visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing()) {
                continue;
            }
            ActivityController<? extends Activity> controller = stack.remove(i);
            int requestCode = requestCodes.remove(i);
            // After the removal, i == stack.size() means the finished activity was the top. Only
            // then is it paused and the one below resumed; that needs i > 0.
            if (i == stack.size() && i > 0) {
                controller.pause();
            }
            controller.stop().destroy();
            if (i == stack.size() && i > 0) {
                Activity below = stack.get(i - 1).get();
                if (requestCode >= 0) {
                    // The result code and intent are the ones the finished activity set, delivered
                    // only if it was started for a result.
                    shadowOf(below).callOnActivityResult(requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                stack.get(i - 1).resume();
            }
            moved = true;
        }
        return moved;
    }

    /** "class [data-uri] [{JSON extras}]" as an intent. */
    private static Intent intent(String spec) {
        String[] words = spec.split("\\s+", 2);
        Intent intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication().getPackageName(), words[0]));
        String rest = words.length > 1 ? words[1].trim() : "";
        if (!rest.isEmpty() && !rest.startsWith("{")) {
            String[] uriRest = rest.split("\\s+", 2);
            intent.setData(Uri.parse(uriRest[0]));
            rest = uriRest.length > 1 ? uriRest[1] : "";
        }
        JSONObject extras = rest.isEmpty() ? new JSONObject() : JSON.parseObject(rest);
        Bundle bundle = new Bundle();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Ints and booleans keep their types; anything else, including longs and doubles,
            // becomes a string.
            if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else {
                bundle.putString(key, String.valueOf(value));
            }
        }
        // With no extras, no bundle is attached.
        return extras.isEmpty() ? intent : intent.putExtras(bundle);
    }

    /** The open camera's preview callback gets the image as an NV21 frame of the preview size. */
    private static void camera(String path) throws Exception {
        Camera camera = null;
        // Walks up from the top activity's class and stops after the first class where a Camera
        // field holds a value.
        for (Class<?> c = top().getClass(); camera == null && c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType() == Camera.class) {
                    field.setAccessible(true);
                    camera = (Camera) field.get(top());
                }
            }
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        BufferedImage image = ImageIO.read(new File(path));
        // NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes;
        // 640x480 gives 307200 + 153600 = 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 leaves the chroma neutral, so the frame is grey.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Nearest-neighbour sampling scales the image to the preview size.
                int rgb = image.getRGB(x * image.getWidth() / size.width, y * image.getHeight() / size.height);
                // Luma weights 299/587/114 per thousand; white (255,255,255) gives 255.
                frame[y * size.width + x] = (byte) ((((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** What the media framework reads from a file: {"duration":ms,"width":px,"height":px}. */
    private static void media(String spec) {
        String[] words = spec.split("\\s+", 2);
        String path = new File(words[0]).getAbsolutePath();
        // "media clip.mp4 {\"duration\":3000,\"width\":640,\"height\":360}".
        JSONObject info = JSON.parseObject(words[1]);
        int duration = info.getIntValue("duration");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, info.getString("width"));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, info.getString("height"));
        // MediaPlayer gets the same duration, with a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog, but only while it is still showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void click(String text) {
        // Buttons of a showing alert dialog are matched first, in positive, negative, neutral
        // order.
        if (dialog() instanceof AlertDialog) {
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                TextView button = ((AlertDialog) dialog()).getButton(which);
                if (button != null && text.contentEquals(button.getText())) {
                    button.performClick();
                    return;
                }
            }
        }
        List<View> views = new ArrayList<>();
        collect(top().getWindow().getDecorView(), views);
        for (View view : views) {
            // Any TextView, buttons included, whose text equals the argument exactly; the first in
            // depth-first order is clicked.
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                view.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no button " + text);
    }

    private static void show() {
        print("activity: " + top().getClass().getName());
        List<View> views = new ArrayList<>();
        collect(top().getWindow().getDecorView(), views);
        for (View view : views) {
            // Only ids in the app's resource package (high byte 0x7f) are listed, skipping
            // framework views.
            if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
                print("  #" + top().getResources().getResourceEntryName(view.getId()) + " " + view.getClass().getSimpleName()
                        + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
            }
        }
        if (dialog() instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog();
            ShadowAlertDialog shadow = shadowOf(alert);
            print("dialog: " + shadow.getTitle() + " | " + shadow.getMessage());
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                TextView button = alert.getButton(which);
                if (button != null && button.getText().length() > 0) {
                    print("  [" + button.getText() + "]");
                }
            }
        }
    }

    private static void collect(View view, List<View> views) {
        // Depth-first pre-order: each parent before its children.
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    private static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        // Every log line under the JS bridge tag counts as a script sent to the game.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
            scripts.add(item.msg);
        }
        return scripts;
    }

    private static void print(String line) {
        out.append(line).append('\n');
    }
}
