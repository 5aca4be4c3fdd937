/*
 * Drives the FFmpegKit bridge end to end under Robolectric by sending script-style commands
 * through Start.exec. It then reads the base64 messages that the kit hands to
 * window.ffmpegKit.callFromNative back out of the printed output. Test videos come from the real
 * ffmpeg binary and are registered with the fake media framework, so metadata lookups return the
 * given duration and size. Compression finishes asynchronously, so the tests set limits with
 * params before compressing and poll with until.
 */
package com.pridanex.cos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pridanex.Start;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FFmpegKitTest {
    private static final String FK = "com.pridanex.cos.FFmpegKit.";

    /** A 2 s 160x120 video made by ffmpeg, registered with the media framework. */
    private static File video(String name) throws Exception {
        // Each call gets a fresh temporary directory, so two videos with the same name never
        // overwrite each other.
        File f = new File(Files.createTempDirectory("v").toFile(), name);
        // This needs ffmpeg with libx264 on the PATH. testsrc at 10 fps for 2 s gives 20 frames of
        // 160x120, and asserting exit code 0 makes a missing encoder fail here rather than in a
        // later assertion.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=10",
                "-c:v", "libx264", f.getPath()).inheritIO().start().waitFor());
        // The media command supplies the metadata the kit reads: 2000 ms and 160x120. The kit
        // reports the duration in seconds, which is why picksAndCompresses expects "duration":2.
        Start.exec("media " + f + " {\"duration\":2000,\"width\":160,\"height\":120}");
        return f;
    }

    /** The decoded messages of window.ffmpegKit.callFromNative in what was printed. */
    private static String kit(String out) {
        StringBuilder s = new StringBuilder();
        // Base64 output never contains a double quote, so [^"]* takes the whole argument of each
        // call.
        Matcher m = Pattern.compile("callFromNative\\(\"([^\"]*)\"\\)").matcher(out);
        while (m.find()) {
            // Each message ends with a newline, so several messages from one output can be
            // searched as one string and startsWith checks the first one.
            s.append(new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8)).append('\n');
        }
        return s.toString();
    }

    /**
     * maxKb goes first and hdRate fills both rate slots, one paired with 1920x1080 and one with
     * 1080x720. The extra ffmpeg arguments come next, then the max and min duration. With max 1 a
     * 2 s clip fails with -4, and with min 3 it fails with -5.
     */
    private static String params(String hdRate, String maxKb, String direct, String max, String min) {
        return Start.exec(FK + "setCompressParamsMaxSizeKb(\"" + maxKb + "\",\"" + hdRate + "\",\"1920\",\"1080\",\"" + hdRate
                + "\",\"1080\",\"720\",\"" + direct + "\",\"" + max + "\",\"" + min + "\")");
    }

    private static String until(String out, String what) {
        // This polls at most 100 times with a 100 ms wait, about 10 s in all. Each wait's output
        // is appended so that messages printed during waits are kept.
        for (int i = 0; i < 100 && !kit(out).contains(what); i++) {
            out += Start.exec("wait 100");
        }
        // The decoded messages are returned even when what never appeared, so callers must assert
        // on the result themselves.
        return kit(out);
    }

    @Test
    public void picksAndCompresses() throws Exception {
        Start.launch();
        Start.exec("grant android.permission.CAMERA android.permission.READ_MEDIA_AUDIO android.permission.READ_MEDIA_IMAGES android.permission.READ_MEDIA_VIDEO");
        // init_environment announces a version global to the game.
        assertTrue(Start.exec(FK + "init_environment()").contains("JS: window._pridanex_ffmpeg_version = 1;"));
        Start.exec(FK + "initCacheConfig(false)");
        // The cache directory already exists after initCacheConfig(false).
        assertTrue(new File(Start.top().getExternalFilesDir(null), "cmprs_cache").isDirectory());
        Start.exec(FK + "initCacheConfig(true)");
        File v = video("in.mp4");
        // The cap is 150000 KB, with no extra arguments and both duration limits at 0. In this
        // state the 2 s clip passes both duration checks.
        params("8", "150000", "", "0", "0");
        String out = Start.exec(FK + "pick_video()");
        assertTrue(out, out.contains("started: Intent { act=android.intent.action.CHOOSER"));
        // The pick command answers the chooser with the file. Polling then continues until status
        // 4, which marks the finished result.
        String got = until(out + Start.exec("pick " + v), "\"status\":4");
        assertTrue(got, got.contains("\"status\":1,\"type\":\"prepare\",\"duration\":2,\"width\":160,\"height\":120"));
        assertTrue(got.contains("\"status\":3,\"type\":\"compressing\""));
        assertTrue(got.contains("\"percent\":"));
        // The output keeps the input's file name inside the kit's temp directory. The JSON escapes
        // slashes as \/, hence the replace calls.
        String path = FFmpegKit.getInstance().getTempDir() + "/in.mp4";
        assertTrue(got, got.contains("\"origin_path\":\"" + v.getPath().replace("/", "\\/") + "\",\"path\":\"" + path.replace("/", "\\/") + "\""));
        // With csv=p=0, ffprobe prints only the values, giving one line per stream.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width,height",
                "-of", "csv=p=0", path).start();
        assertEquals("h264,160,120", new String(probe.getInputStream().readAllBytes()).trim());

        // a file that is no video, and a cancelled pick
        File txt = new File(v.getParent(), "a.txt");
        // A one-byte file that has no media registration is reported with error -6.
        Files.write(txt.toPath(), new byte[]{1});
        Start.exec(FK + "pick_video()");
        assertTrue(kit(Start.exec("pick " + txt)).contains("\"error\":-6"));
        Start.exec(FK + "pick_video()");
        assertTrue(kit(Start.exec("pick cancel")).contains("{\"error\":0,\"msg\":\"用户取消\",\"data\":{\"status\":-1,\"type\":\"cancel\""));
        // The top activity is AppActivity again, so the cancelled picker has closed.
        assertEquals("AppActivity", Start.top().getClass().getSimpleName());
    }

    @Test
    public void sizeAndDurationRules() throws Exception {
        Start.launch();
        File v = video("in.mp4");
        // A path that does not exist fails with -2, even before any limits are set.
        assertTrue(kit(Start.exec(FK + "compressVideo(\"" + v + ".none\")")).contains("\"error\":-2"));
        params("8", "150000", "", "1", "0");
        assertTrue(kit(Start.exec(FK + "compressVideo(\"" + v + "\")")).contains("\"error\":-4"));
        params("8", "150000", "", "0", "3");
        assertTrue(kit(Start.exec(FK + "compressVideo(\"" + v + "\")")).contains("\"error\":-5"));
        // over the size cap even at the LD rate
        params("8000", "1", "", "0", "0");
        assertTrue(kit(Start.exec(FK + "compressVideo(\"" + v + "\")")).contains("\"error\":-3"));
        // small enough already: finished with the file itself
        Start.exec(FK + "resetParams()");
        // After resetParams the clip is within every limit, so the kit answers without waiting and
        // without encoding.
        String got = kit(Start.exec(FK + "compressVideo(\"" + v + "\")"));
        assertTrue(got, got.contains("\"status\":4,\"type\":\"finished\""));
        assertTrue(got.contains("\"path\":\"" + v.getPath().replace("/", "\\/") + "\""));
    }

    @Test
    public void cancelStopsCompressing() throws Exception {
        Start.launch();
        File v = video("slow.mp4");
        // the realtime filter makes ffmpeg take the video's 2 s
        params("8", "150000", "-vf realtime -vcodec h264", "0", "0");
        // The test waits for the first progress percent, so that the cancel reaches an encode that
        // is already running.
        until(Start.exec(FK + "compressVideo(\"" + v + "\")"), "\"percent\"");
        // The 2500 ms wait outlasts the 2 s encode. A finish that the cancel failed to stop would
        // therefore show up as status 4.
        String got = kit(Start.exec(FK + "cancelTask()") + Start.exec("wait 2500"));
        assertTrue(got, got.startsWith("{\"error\":0,\"msg\":\"用户取消\",\"data\":{\"status\":-1"));
        assertFalse(got, got.contains("\"status\":4"));
    }

    /** An encoder failure and a file with no video metadata are not finished; a second pick replaces the first's permission check. */
    @Test
    public void failuresAndRepeatedPick() throws Exception {
        Start.launch();
        File bad = new File(Files.createTempDirectory("v").toFile(), "bad.mp4");
        // The file is 5000 zero bytes, but its registered metadata passes every check. Only ffmpeg
        // itself fails on it, which reports -10.
        Files.write(bad.toPath(), new byte[5000]);
        Start.exec("media " + bad + " {\"duration\":2000,\"width\":160,\"height\":120}");
        params("8", "150000", "", "0", "0");
        String got = until(Start.exec(FK + "compressVideo(\"" + bad + "\")"), "\"error\":-10");
        assertTrue(got, got.contains("\"error\":-10") && !got.contains("\"status\":4"));
        File none = new File(bad.getParent(), "none.mp4");
        Files.write(none.toPath(), new byte[5000]);
        // The same bytes without registered metadata are rejected at once with -6, so no polling
        // is needed.
        got = kit(Start.exec(FK + "compressVideo(\"" + none + "\")"));
        assertTrue(got, got.contains("\"error\":-6") && !got.contains("\"status\":4"));
        Start.exec(FK + "pick_video()");
        // The first pick_video is still waiting on its permission check when the second call
        // arrives. Because every decoded message ends with a newline, split does not drop a
        // trailing match, and the count is exact.
        got = kit(Start.exec(FK + "pick_video()") + Start.exec("wait 3000"));
        assertEquals(got, 1, got.split("\"status\":-9").length - 1);
    }

    /** A picker's provider: a video with a display name and no file path. */
    public static class Picked extends ContentProvider {
        /**
         * The test sets this before registering the provider, and openFile serves it read-only for
         * every URI.
         */
        static File file;
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Every query, whatever its URI or projection, returns this single-row cursor with
            // only a display name.
            MatrixCursor c = new MatrixCursor(new String[]{"_display_name"});
            c.addRow(new Object[]{"clip.mp4"});
            return c;
        }
        public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        public String getType(Uri u) { return "video/mp4"; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pickedContentIsCopiedToCache() throws Exception {
        Start.launch();
        Start.exec("grant android.permission.CAMERA android.permission.READ_MEDIA_AUDIO android.permission.READ_MEDIA_IMAGES android.permission.READ_MEDIA_VIDEO");
        // The source is a Matroska file, but the copy takes the provider's display name clip.mp4.
        Picked.file = video("x.mkv");
        Robolectric.setupContentProvider(Picked.class, "picked");
        params("8000", "150000", "", "0", "0");
        Start.exec(FK + "pick_video()");
        Activity picker = Start.top();
        File copy = new File(FileUtils.getDocumentCacheDir(picker), "clip.mp4");
        // The copy's path is known in advance, so its metadata is registered before the copy
        // exists, letting the kit read it after copying.
        Start.exec("media " + copy + " {\"duration\":2000,\"width\":160,\"height\":120}");
        // Request code 2 delivers the chosen URI straight to the picker activity's
        // onActivityResult, with no chooser step.
        Shadows.shadowOf(picker).callOnActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/v/7")));
        Start.exec("wait 0");
        // No Start.exec call printed these results, so the bridge messages are read from the log
        // tag instead.
        String got = kit(ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").toString());
        assertTrue(got, got.contains("\"status\":4"));
        assertTrue(got.contains("\"path\":\"" + copy.getPath().replace("/", "\\/") + "\""));
        // Equal lengths show that the whole stream was copied.
        assertEquals(Picked.file.length(), copy.length());
    }
}
