/*
 * Exercises CosKit uploads and queries from the game's side. Each call goes in through Start.exec,
 * and each result comes back as a Base64 JSON payload inside a cosKit.nativeCall JS call. calls
 * decodes these payloads from the bridge log, and await polls for a matching one. Tests set a
 * temporary key first. Named pipes made with mkfifo hold an upload open until the test writes to
 * them, so the cancel and duplicate cases run while an upload is in flight. Uploaded objects
 * appear under the app's files dir, where stored looks for them.
 */
package com.pridanex.cos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pridanex.Start;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CosKitTest {
    private static final String CK = "com.pridanex.cos.CosKit.";
    /**
     * Captures the Base64 payload of a cosKit.nativeCall call.
     */
    private static final Pattern CALL = Pattern.compile("cosKit\\.nativeCall\\(\"([^\"]+)\"\\)");
    private File dir;

    @Before
    public void setUp() {
        dir = Start.launch().getCacheDir();
    }

    private static void key(long expiresIn) {
        // The temporary key is valid from 60 s ago until expiresIn seconds from now; a negative
        // value such as -10 makes it already expired.
        long now = System.currentTimeMillis() / 1000;
        Start.exec(CK + "initTmpKey(\"id\",\"secret\",\"token\",\"" + (now - 60) + "\",\"" + (now + expiresIn) + "\",\"ap-test\")");
    }

    private static String upload(String path, String dest) {
        return Start.exec(CK + "uploadFile(\"" + path + "\",\"" + dest + "\",\"bkt-1\",\"ap-test\")");
    }

    /** Every cosKit.nativeCall payload the game got so far, decoded. */
    private static List<JSONObject> calls() throws Exception {
        List<JSONObject> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
            Matcher m = CALL.matcher(item.msg);
            // matches requires the whole log message to be that one call.
            if (m.matches()) {
                calls.add(new JSONObject(new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8)));
            }
        }
        return calls;
    }

    /** Waits up to 10 s for a callback that matches, running the app meanwhile. */
    private static JSONObject await(Predicate<JSONObject> match) throws Exception {
        // 200 rounds of wait 50 give the 10 s limit. Earlier payloads are checked in each round,
        // so a callback that has already arrived matches at once.
        for (int i = 0; i < 200; i++) {
            for (JSONObject call : calls()) {
                if (match.test(call)) {
                    return call;
                }
            }
            Start.exec("wait 50");
        }
        throw new AssertionError("no such callback in " + calls());
    }

    private static Predicate<JSONObject> is(int error, String type, String fileName) {
        // error defaults to -1 when absent, so a payload without it never matches. A null type or
        // fileName is not checked.
        return c -> c.optInt("error", -1) == error && c.has("data") && (type == null || type.equals(c.optJSONObject("data").optString("type")))
                && (fileName == null || fileName.equals(c.optJSONObject("data").optString("fileName")));
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            // Lowercase two-digit hex per byte, the form in which the eTag is compared.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private File stored(String key) {
        // The uploaded object is expected under filesDir/cos, then region, bucket and key.
        return new File(Start.top().getFilesDir(), "cos/ap-test/bkt-1/" + key);
    }

    private File fifo(String name) throws Exception {
        File fifo = new File(dir, name);
        // mkfifo must succeed. Reading the pipe blocks until a writer opens it, which keeps an
        // upload from it running.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        return fifo;
    }

    /** J25: progress, complete with eTag and URL, query etag, missing object, missing file. */
    @Test
    public void uploadAndQuery() throws Exception {
        key(3600);
        byte[] content = new byte[40960];
        // Seeded random, so the content is the same on every run.
        new Random(5).nextBytes(content);
        File file = new File(dir, "up.bin");
        Files.write(file.toPath(), content);
        upload(file.getPath(), "a/up.bin");
        JSONObject done = await(is(0, "complete", "a/up.bin")).getJSONObject("data");
        List<Integer> percents = new ArrayList<>();
        for (JSONObject c : calls()) {
            if (is(0, "uploading", "a/up.bin").test(c)) {
                percents.add(c.getJSONObject("data").getInt("percent"));
            }
        }
        // 40 and 80 percent of 40960 bytes are 16384 and 32768 bytes; the last step reaches 100.
        assertEquals(List.of(40, 80, 100), percents);
        assertEquals(100, done.getInt("percent"));
        assertEquals(md5(content), done.getJSONObject("detail").getString("eTag"));
        assertEquals("https://bkt-1.cos.ap-test.myqcloud.com/a/up.bin", done.getJSONObject("detail").getString("accessUrl"));
        assertArrayEquals(content, Files.readAllBytes(stored("a/up.bin").toPath()));
        // A finished upload is no longer tracked.
        assertEquals("=> false\n", Start.exec(CK + "hasUpload(\"a/up.bin\")"));

        Start.exec(CK + "queryFile(\"a/up.bin\",\"bkt-1\",\"ap-test\")");
        assertEquals(md5(content), await(c -> c.has("data") && c.optJSONObject("data").has("etag")).getJSONObject("data").getString("etag"));
        Start.exec(CK + "queryFile(\"a/none.bin\",\"bkt-1\",\"ap-test\")");
        // A missing object reports error 1 with no data.
        assertEquals("网络异常！", await(c -> c.optInt("error") == 1 && !c.has("data")).getString("msg"));

        String out = upload(new File(dir, "none.bin").getPath(), "a/none.bin");
        // A missing source file is reported at once, within the upload call's own output.
        assertTrue(out, out.contains("JS: cosKit.nativeCall("));
        assertEquals("文件不存在！", await(is(1, null, "a/none.bin")).getString("msg"));
        assertEquals("=> false\n", Start.exec(CK + "hasUpload(\"a/none.bin\")"));
    }

    /** A running upload: a second one to the same dest is refused; cancel stops it and nothing is stored. */
    @Test
    public void duplicateAndCancel() throws Exception {
        key(3600);
        File fifo = fifo("slow.bin");
        upload(fifo.getPath(), "a/slow.bin");
        // The pipe has no writer yet, so this upload stays in flight.
        assertEquals("=> true\n", Start.exec(CK + "hasUpload(\"a/slow.bin\")"));
        upload(fifo.getPath(), "a/slow.bin");
        // Error 2 marks a second upload to a dest that is still running.
        assertEquals("已存在同一个上传请求！", await(is(2, null, "a/slow.bin")).getString("msg"));
        Start.exec(CK + "cancelUpload(\"a/slow.bin\")");
        assertEquals("取消上传", await(is(0, "cancel", "a/slow.bin")).getString("msg"));
        assertEquals("=> false\n", Start.exec(CK + "hasUpload(\"a/slow.bin\")"));
        // Writing lets the cancelled upload's read return; it then ends with error 1.
        try (FileOutputStream out = new FileOutputStream(fifo)) {
            out.write(new byte[100]);
        }
        assertEquals("网络异常！", await(is(1, null, "a/slow.bin")).getString("msg"));
        // Passes if the a directory is missing or empty.
        assertFalse(stored("a").exists() && stored("a").list().length > 0);
    }

    /** A cancelled upload's late failure leaves a new upload to the same dest tracked and unreported. */
    @Test
    public void cancelThenUploadAgain() throws Exception {
        key(3600);
        File old = fifo("old.bin");
        File again = fifo("again.bin");
        upload(old.getPath(), "a/re.bin");
        Start.exec(CK + "cancelUpload(\"a/re.bin\")");
        // The second upload to the same dest starts after the cancel, so it is not refused as a
        // duplicate.
        upload(again.getPath(), "a/re.bin");
        try (FileOutputStream out = new FileOutputStream(old)) {
            out.write(new byte[100]);
        }
        // After the old upload is released, 500 ms pass. Its failure must neither end tracking of
        // the new upload nor be reported for the dest.
        Start.exec("wait 500");
        assertEquals("=> true\n", Start.exec(CK + "hasUpload(\"a/re.bin\")"));
        assertFalse(calls().toString(), calls().stream().anyMatch(is(1, null, "a/re.bin")));
        // Releasing the new pipe lets the second upload complete.
        try (FileOutputStream out = new FileOutputStream(again)) {
            out.write(new byte[100]);
        }
        await(is(0, "complete", "a/re.bin"));
    }

    /** cancelAllUpload stops every running upload; expired keys fail the request before any work. */
    @Test
    public void cancelAllAndExpiredKeys() throws Exception {
        key(3600);
        File fifo = fifo("all.bin");
        upload(fifo.getPath(), "a/all.bin");
        // cancelAllUpload drops tracking at once; the released upload still ends with error 1.
        Start.exec(CK + "cancelAllUpload()");
        assertEquals("=> false\n", Start.exec(CK + "hasUpload(\"a/all.bin\")"));
        try (FileOutputStream out = new FileOutputStream(fifo)) {
            out.write(new byte[100]);
        }
        await(is(1, null, "a/all.bin"));

        // The key expired 10 s ago, so the upload fails with a network error and stores nothing.
        key(-10);
        File file = new File(dir, "late.bin");
        Files.write(file.toPath(), new byte[10]);
        upload(file.getPath(), "a/late.bin");
        assertEquals("网络异常！", await(is(1, null, "a/late.bin")).getString("msg"));
        assertFalse(stored("a/late.bin").exists());
        assertFalse(stored("a/all.bin").exists());
    }
}
