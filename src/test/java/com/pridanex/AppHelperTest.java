/*
 * Drives the app's Java helper calls through Start.exec text commands inside Robolectric and
 * checks their return values and side effects: logs, toasts, dialogs, started intents, files, a
 * fake media store and JS bridge output. The helpers x, r and q build these command lines and
 * parse their output, while serve and until let tests wait on local HTTP downloads and background
 * work. Most tests start with Start.launch. Static state such as the OAID helper instance and
 * PhotoPicker.maxCount is reset at the end of the test that changes it. The exit paths run in
 * separate JVMs because they end the process.
 */
package com.pridanex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.*;
import android.net.*;
import android.os.ParcelFileDescriptor;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.pridanex.oaid.OAIDHelper;
import com.pridanex.photopicker.PhotoPicker;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** J3-J14 and J20. */
@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {
    /**
     * PKG must match the package the launched app runs as, and SETTINGS is text that a started
     * app-details settings intent contains. E is the prefix of every ebook player call name.
     */
    static final String PKG = "com.pridanex.ddschool", CAM = "android.permission.CAMERA", SETTINGS = "APPLICATION_DETAILS_SETTINGS dat=package:",
            E = "ebookMediaPlayer";

    /**
     * Runs one AppHelper static call written as source text, so x("getAppName()") sends
     * com.pridanex.AppHelper.getAppName(). It returns everything the command printed, including JS
     * and toast lines.
     */
    static String x(String call) {
        return Start.exec("com.pridanex.AppHelper." + call);
    }

    /**
     * Extracts the return value by skipping the three characters "=> " and stopping at the next
     * newline, so output ending in "=> 22" and a newline yields "22".
     */
    static String r(String call) {
        String out = x(call);
        return out.substring(out.indexOf("=>") + 3, out.indexOf('\n', out.indexOf("=>")));
    }

    /**
     * Lets pending work settle first, then joins every message logged under the JS bridge tag, one
     * per line. The result therefore holds all JS calls made so far in the test, not just the
     * latest.
     */
    static String js() {
        Start.settle();
        String b = "";
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            b += i.msg + "\n";
        }
        return b;
    }

    /**
     * Repeats a command such as wait 100 until the collected output contains text, at most 100
     * times. It returns the whole collection so the caller can assert on it; if text never
     * appears, the output simply lacks it.
     */
    static String until(String line, String text) {
        String out = "";
        for (int i = 0; i < 100 && !out.contains(text); i++) {
            out += Start.exec(line);
        }
        return out;
    }

    /**
     * Serves body with status 200 on a free loopback port (port 0 lets the system pick) for
     * requests under path, counting each one in hits[0]. An array is used so the handler lambda
     * can update the caller's counter; the caller stops the server.
     */
    static HttpServer serve(String path, byte[] body, int[] hits) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext(path, e -> {
            hits[0]++;
            e.sendResponseHeaders(200, body.length);
            e.getResponseBody().write(body);
            e.close();
        });
        s.start();
        return s;
    }

    /**
     * Wraps a value in double quotes for use as a call argument; nothing is escaped, so the value
     * must not contain a quote.
     */
    static String q(String s) {
        return '"' + s + '"';
    }

    @Test
    public void deviceAndAppInfo() {
        Activity a = Start.launch();
        assertEquals(PKG, r("getPackageName()"));
        assertEquals("ddschool", r("getAppName()"));
        assertEquals("22", r("getAPILevel()"));
        assertEquals("35", r("getAndroidApiLevel()"));
        assertEquals(android.os.Build.MODEL, JSON.parseObject(r("getDeviceInfo()")).getString("model"));
        assertEquals("false", r("isAppPaused()"));
        // Operator code 46007 is set on the SIM and must come back as china_mobile.
        shadowOf(a.getSystemService(TelephonyManager.class)).setSimOperator("46007");
        assertEquals("china_mobile", r("getSimOperator()"));
        assertEquals("true", r("isNetAvailable()"));
        assertEquals("mobile", r("getNetworkType()"));
        // With no active network info, both the availability check and the type fall back to their
        // no-network answers.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("false", r("isNetAvailable()"));
        assertEquals("none", r("getNetworkType()"));
    }

    @Test
    public void privacyCallbackComesOnce() throws Exception {
        int[] hits = {0};
        HttpServer s = serve("/cert", "PEM".getBytes(), hits);
        Activity a = Start.launch();
        // The cert URL is written into the app's meta-data after launch and points at the local
        // server, so the privacy confirmation below downloads the cert from there.
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(PKG).applicationInfo.metaData
                .putString("OAID_CERT_URL", "http://127.0.0.1:" + s.getAddress().getPort() + "/cert");
        // The extra wait 50 lets background work such as the cert download finish and report
        // before the callbacks are counted.
        String out = x("onUserConfirmedPrivacy(\"cb\")") + Start.exec("wait 50");
        s.stop(0);
        // Counts occurrences of cb(). Splitting with limit -1 keeps a trailing empty piece, so
        // text ending in one cb() splits into two pieces and counts as 1; the output serves as the
        // failure message.
        assertEquals(out, 1, out.split("cb\\(\\)", -1).length - 1);
        assertEquals(1, hits[0]);
        // With no OAID stored, the device id is the UUID kept in the pridanex preferences.
        String id = r("getDeviceId()");
        SharedPreferences prefs = a.getSharedPreferences("pridanex", 0);
        assertEquals(prefs.getString("udid_uuid", ""), id);
        // a kept OAID is the id at the next launch
        prefs.edit().putString("oaid", "OA-1").commit();
        Start.launch();
        assertEquals("OA-1", r("getDeviceId()"));
        assertTrue(x("onUserConfirmedPrivacy(\"cb2\")").contains("JS: if(cb2){cb2()}"));
        // The OAID helper is a static singleton; clearing it keeps this test's state out of later
        // tests in the same JVM.
        ReflectionHelpers.setStaticField(OAIDHelper.class, "instance", null);
    }

    @Test
    public void logAndDebugString() {
        Start.launch();
        // The tag argument t is not the log tag; the entry lands under pridanex.
        x("log(\"E\",\"t\",\"boom\")");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("pridanex");
        // Type 6 is Log.ERROR, so level E gives the text 6boom.
        assertEquals("6boom", logs.get(logs.size() - 1).type + logs.get(logs.size() - 1).msg);
        x("appendDebugInfo(\"a\")");
        // Debug info accumulates across calls, so after a and then b the output ends with a;b;
        // followed by ';.
        assertTrue(x("appendDebugInfo(\"b\")").endsWith("a;b;';\n"));
    }

    @Test
    public void toastAndDialog() {
        Start.launch();
        assertTrue(x("toast(\"hi\",true)").contains("toast: hi\n"));
        // The true flag gives duration 1, which is Toast.LENGTH_LONG.
        assertEquals(1, ShadowToast.getLatestToast().getDuration());
        x("showDialog(\"T\",\"M\",\"Yes\",\"No\",\"cb\",\"7\")");
        // The last showDialog argument comes back as the callback's first argument, paired with
        // false for the negative button.
        assertTrue(Start.exec("click No").contains("JS: if(cb){cb(\"7\",false)}"));
        // An empty negative label leaves the dialog with a single button.
        x("showDialog(\"T\",\"M\",\"Yes\",\"\",\"cb\",\"8\")");
        // With (?s) the greedy match runs up to the last dialog line, so only that dialog's
        // listing is compared.
        assertEquals("dialog: T | M\n  [Yes]\n", Start.exec("show").replaceAll("(?s).*(?=dialog)", ""));
        assertTrue(Start.exec("click Yes").contains("JS: if(cb){cb(\"8\",true)}"));
    }

    @Test
    public void files() throws Exception {
        Activity a = Start.launch();
        x("writeFileData(\"f.txt\",\"数据\")");
        // Non-ASCII text must survive the write-and-read round trip unchanged.
        assertEquals("数据", r("readFileData(\"f.txt\")"));
        // With external storage removed, the root dir falls back to the internal files dir. Once
        // storage is mounted, the root is an external dir ending in /pridanex, which the call also
        // creates.
        ShadowEnvironment.setExternalStorageState("removed");
        assertEquals(a.getFilesDir().getPath(), r("getAppRootDir(\"pridanex\")"));
        ShadowEnvironment.setExternalStorageState("mounted");
        String root = r("getAppRootDir(\"pridanex\")");
        assertTrue(root.endsWith("/pridanex") && new File(root).isDirectory());
        assertEquals(a.getExternalCacheDir().getPath(), r("getCacheDir(true)"));
        // A file f and an empty src/sub tree give copyFile a nested target path and give
        // copyFolder a nested tree to copy.
        Files.write(new File(root, "f").toPath(), "x".getBytes());
        new File(root, "src/sub").mkdirs();
        assertEquals("true", r("copyFile(" + q(root + "/f") + "," + q(root + "/src/sub/f.txt") + ")"));
        // copyFolder copies recursively, so the file copied into src/sub must reappear under
        // dst/sub with content x.
        assertEquals("true", r("copyFolder(" + q(root + "/src") + "," + q(root + "/dst") + ")"));
        assertEquals("x", new String(Files.readAllBytes(new File(root, "dst/sub/f.txt").toPath())));
        x("copyFilesFromAssets(\"images\"," + q(root + "/dst/assets") + ")");
        assertEquals("true", r("copyFileFromAssets(\"images/share.png\"," + q(root + "/dst/s.png") + ")"));
        // Both asset copies must decode as bitmaps: the first copy's width plus the second copy's
        // height must total 128.
        assertEquals(64, BitmapFactory.decodeFile(root + "/dst/assets/share.png").getWidth() + BitmapFactory.decodeFile(root + "/dst/s.png").getHeight() - 64);
        // removeDirectoryInBackground returns true before deleting, so the loop below polls up to
        // 100 times at 10 ms each for dst to disappear.
        assertEquals("true", r("removeDirectoryInBackground(" + q(root + "/dst") + ")"));
        x("recursionDeleteFile(" + q(root + "/src") + ")");
        for (int i = 0; i < 100 && new File(root, "dst").exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(new File(root, "dst").exists() || new File(root, "src").exists());
    }

    /** The media store: rows in SQLite, images in files. */
    public static class Media extends ContentProvider {
        /**
         * An in-memory SQLite database (null path), so each provider instance starts empty.
         */
        SQLiteDatabase db = SQLiteDatabase.create(null);

        public boolean onCreate() {
            // Columns are declared without types, which SQLite allows. Column 0 is _id, which the
            // test later reads as the image file name.
            db.execSQL("create table t(_id integer primary key,_display_name,mime_type,relative_path,_data)");
            return true;
        }

        /**
         * The URI is ignored; every query reads the single table and passes the projection,
         * selection and sort order through.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return db.query("t", p, s, a, null, null, o);
        }

        public Uri insert(Uri u, ContentValues v) {
            // Adds a column for each inserted key so that any ContentValues the app sends can be
            // stored. The exception raised for a column that already exists is ignored.
            for (String column : v.keySet()) {
                try {
                    db.execSQL("alter table t add column " + column);
                } catch (Exception alreadyThere) {
                }
            }
            // The returned URI ends in the new row id, which openFile later uses as a file name.
            return ContentUris.withAppendedId(u, db.insert("t", null, v));
        }

        public int delete(Uri u, String s, String[] a) {
            return db.delete("t", s, a);
        }

        /**
         * Updates change nothing and report zero rows.
         */
        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }

        public String getType(Uri u) {
            return null;
        }

        /**
         * The URI's last segment, the row id from insert, names a file in the cache dir, so bytes
         * the app writes through the URI land in cacheDir/<id>. parseMode converts a mode string
         * such as w.
         */
        public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), u.getLastPathSegment()), ParcelFileDescriptor.parseMode(m));
        }
    }

    @Test
    public void imagesAndAlbum() throws Exception {
        Activity a = Start.launch();
        // Registered under the media authority, so MediaStore URIs the app uses reach this
        // provider.
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.eraseColor(Color.RED);
        // A 4 by 3 all-red PNG; its bottom-right pixel (3, 2) is checked after the save.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        String path = a.getExternalFilesDir(null) + "/i.png";
        // Flag 2 is Base64.NO_WRAP, which gives one line with no breaks, so the text fits inside
        // the quoted argument.
        assertEquals("true", r("saveBase64StrToImg(" + q(Base64.encodeToString(png.toByteArray(), 2)) + "," + q(path) + ",\"100\")"));
        assertEquals(Color.RED, BitmapFactory.decodeFile(path).getPixel(3, 2));
        // Reading the saved file back as Base64 must give exactly the file's bytes.
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), Base64.decode(AppHelper.getBase64StrFromFile(path), 0));
        // The same path twice, then a missing path with the same file name; each call reports
        // true.
        for (String p : new String[] {path, path, "/other/i.png"}) {
            assertEquals("true", r("saveImgToAlbum(" + q(p) + ",\"\",\"pridanex\")"));
        }
        Cursor c = media.query(null, null, null, null, null);
        // The three saves leave only one row.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("i.png|image/png|Pictures/pridanex", c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3));
        // The image bytes were written through openFile into the cache file named by the row id,
        // and they decode at the original width of 4.
        assertEquals(4, BitmapFactory.decodeFile(new File(a.getCacheDir(), c.getString(0)).getPath()).getWidth());
        assertEquals("true", r("saveImageToAlbum(\"images/share.png\",\"s\")"));
        // A missing asset reports false and adds no row, so the album holds the first image and
        // the share asset.
        assertEquals("false", r("saveImageToAlbum(\"images/none.png\",\"n\")"));
        assertEquals(2, media.query(null, null, null, null, null).getCount());
    }

    @Test
    public void otherApps() {
        Activity a = Start.launch();
        assertEquals("false", r("checkAppInstalled(\"com.other\")"));
        // Registering the package with the shadow package manager is what turns the answer to
        // true.
        shadowOf(a.getPackageManager()).addPackage("com.other");
        assertEquals("true", r("checkAppInstalled(\"com.other\")"));
        // The launch intent carries MAIN, LAUNCHER, the given component and flag 0x10000000, which
        // is FLAG_ACTIVITY_NEW_TASK.
        assertTrue(x("openIntent(\"com.other\",\"com.other.Main\")").contains("MAIN cat=[android.intent.category.LAUNCHER] flg=0x10000000 cmp=com.other/.Main }"));
        // An empty package argument still opens a market: VIEW intent.
        assertTrue(x("openAppMarket(\"\")").contains("started: Intent { act=android.intent.action.VIEW dat=market:"));
        assertTrue(x("startAppSettings()").contains(SETTINGS));
    }

    @Test
    public void permissions() {
        Activity a = Start.launch();
        String both = q(CAM + ",android.permission.RECORD_AUDIO");
        assertEquals("true", r("lacksPermissions(" + both + ")"));
        Start.exec("grant " + CAM);
        // One of the two still missing keeps the answer true; only granting both gives false.
        assertEquals("true", r("lacksPermissions(" + both + ")"));
        Start.exec("grant android.permission.RECORD_AUDIO");
        assertEquals("false", r("lacksPermissions(" + both + ")"));
        // Camera is already granted, so the request contains only the missing phone-state
        // permission.
        x("checkPermissions(" + q(CAM + ",android.permission.READ_PHONE_STATE") + ")");
        assertArrayEquals(new String[] {"android.permission.READ_PHONE_STATE"}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Polls in 100 ms steps until an activity start shows up; that start must be the
        // app-details settings page.
        assertTrue(until("wait 100", "started:").contains(SETTINGS));
        ((CocosBaseActivity) a).onRequestPermissionsResult(-5, new String[] {CAM}, new int[] {-1});
        // After a denied camera result (-1 is PERMISSION_DENIED), clicking the 设置 button also
        // opens the settings page.
        assertTrue(Start.exec("click 设置").contains(SETTINGS));
    }

    @Test
    public void selfUpdate() throws Exception {
        File d = Files.createTempDirectory("apk").toFile(), m = new File(d, "AndroidManifest.xml"), apk = new File(d, "u.apk");
        // A manifest that holds only the package name and versionCode 2.
        Files.write(m.toPath(), ("<manifest xmlns:android='http://schemas.android.com/apk/res/android' package='" + PKG + "' android:versionCode='2'/>").getBytes());
        // aapt packages the manifest into a minimal APK against the framework resources. Exit code
        // 0 means the build worked; this needs aapt on the PATH and that resource file present.
        assertEquals(0, new ProcessBuilder("aapt", "p", "-M", "" + m, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "" + apk).start().waitFor());
        HttpServer s = serve("/u.apk", Files.readAllBytes(apk.toPath()), new int[1]);
        String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
        Activity a = Start.launch();
        x("updateAppDialog(" + q(url + "u.apk") + ",\"u.apk\",\"新功能\",false)");
        assertTrue(Start.exec("show").contains("dialog: 发现新版本 | 新功能\n  [立即更新]\n  [以后再说]"));
        // The install permission is granted before the click, so the downloaded APK goes straight
        // to the installer intent.
        Start.exec("grant android.permission.REQUEST_INSTALL_PACKAGES");
        Start.exec("click 立即更新");
        // The install intent views a content URI from the app's fileProvider with the APK MIME
        // type. Its flags 0x10000001 are FLAG_ACTIVITY_NEW_TASK plus
        // FLAG_GRANT_READ_URI_PERMISSION.
        assertTrue(until("wait 50", "started:").matches("(?s).*VIEW dat=content://" + PKG + ".fileProvider/.* typ=application/vnd.android.package-archive flg=0x10000001.*"));
        // The download is kept in the app root dir under the given file name and must match the
        // served length.
        File got = new File(r("getAppRootDir(\"pridanex\")"), "u.apk");
        assertEquals(apk.length(), got.length());
        // No context on the server covers /x, so the server answers 404 and this download fails.
        x("updateApp(" + q(url + "x") + ",\"v.apk\",true)");
        // Polls until any toast exists, up to 100 waits of 50 ms each.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Start.exec("wait 50");
        }
        s.stop(0);
        assertEquals("新版本下载失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        // mended: no install permission opens its settings
        shadowOf(a.getApplication()).denyPermissions("android.permission.REQUEST_INSTALL_PACKAGES");
        x("installApk(" + q(got.getPath()) + ")");
        assertTrue(until("wait 50", "started:").contains("act=android.settings.MANAGE_UNKNOWN_APP_SOURCES dat=package:"));
    }

    /** J12 ends the process, so it runs in child JVMs; the restart intent is read as each ends. */
    @Test
    public void exitAndRestart() throws Exception {
        // Modes 0 and 3 should end with no activity pending; modes 1 and 2 should end with a
        // relaunch.
        String[] modes = {"exit", "font", "perm", "quit"};
        Process[] ps = new Process[4];
        for (int i = 0; i < 4; i++) {
            // Each child JVM reuses this classpath, runs only Child through JUnitCore with its
            // mode in j12, and merges stderr into stdout. TieredStopAtLevel=1 limits JIT to the
            // quick first tier so startup is faster. All four children start before any is read,
            // so they run in parallel.
            ps[i] = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-XX:TieredStopAtLevel=1", "-cp", System.getProperty("java.class.path"),
                    "-Dj12=" + modes[i], "org.junit.runner.JUnitCore", Child.class.getName()).redirectErrorStream(true).start();
        }
        for (int i = 0; i < 4; i++) {
            // Output is read to its end before waitFor, so a full pipe cannot stall the child.
            String out = new String(ps[i].getInputStream().readAllBytes());
            // Exit code 0 is required. Child ends with fail, which makes JUnitCore exit nonzero,
            // so only the app ending the process itself passes.
            assertEquals(out, 0, ps[i].waitFor());
            // i % 3 == 0 selects exit and quit, which must leave no started activity. Font and
            // perm must leave a MAIN LAUNCHER intent with flags 0x10008000, which is NEW_TASK plus
            // CLEAR_TASK.
            assertTrue(out, out.contains(i % 3 == 0 ? "ended null" : "ended Intent { act=android.intent.action.MAIN cat=[android.intent.category.LAUNCHER] flg=0x10008000 cmp="));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Child {
        @Test
        public void run() {
            Activity a = Start.launch();
            // The hook runs as the JVM shuts down and prints the next started activity, or null;
            // the parent test reads this line.
            Runtime.getRuntime().addShutdownHook(new Thread(() ->
                    System.out.println("ended " + shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())));
            String mode = System.getProperty("j12");
            if (mode.equals("exit")) {
                x("exitApp()");
            } else if (mode.equals("quit")) {
                // J15: the debug settings' quit button
                Start.exec("key 24 24 24 24 25 25 25 25 24 25 24 25 24 24 25 25 24 24 24 24");
                Start.exec("click Quit");
            } else if (mode.equals("font")) {
                // A copy of the current configuration with a larger font scale is passed to the
                // activity as a configuration change.
                Configuration c = new Configuration(a.getResources().getConfiguration());
                c.fontScale = 1.3f;
                a.onConfigurationChanged(c);
            } else {
                ((CocosBaseActivity) a).checkReqPermission(a, "tip", CAM);
                // Accepting the tip dialog makes the app request the camera permission. After the
                // grant, up to 3 s of waiting is left for the app to end.
                Start.exec("click 好的");
                assertEquals(CAM, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
                Start.exec("grant " + CAM);
                Start.exec("wait 3000");
            }
            // Reached only when the mode did not end the process; the failure makes the child exit
            // nonzero.
            fail("still running");
        }
    }

    @Test
    public void ebookAudio() {
        Start.launch();
        // Registers /a as playable media lasting 1000 ms.
        Start.exec("media /a {\"duration\":1000}");
        // Media /e lasts 1000 ms, with an error (what 1, extra 2) scheduled 100 ms into playback.
        ShadowMediaPlayer.MediaInfo bad = new ShadowMediaPlayer.MediaInfo(1000, 0);
        bad.scheduleErrorAtOffset(100, 1, 2);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/e"), bad);
        // Play prints => followed by the player id on its first line, and substring(3) skips the
        // "=> ". With autoplay false, the player reports prepared and then waits.
        String out = x("ebookMediaPlayerPlay(\"/a\",false,0.5,\"on\")"), id = out.substring(3, out.indexOf('\n'));
        assertTrue(out, out.contains("JS: if(on){on(" + id + ",'prepared');}"));
        assertEquals("2", r(E + "GetState(" + id + ")"));
        x(E + "Resume(" + id + ")");
        assertEquals("1", r(E + "GetState(" + id + ")"));
        assertEquals("1000", r(E + "GetDuration(" + id + ")"));
        // A negative seek lands at position 0 and still reports seeked.
        assertTrue(x(E + "SeekTo(" + id + ",-5)").contains("on(" + id + ",'seeked')"));
        assertEquals("0", r(E + "GetCurrentPosition(" + id + ")"));
        x(E + "Resume(" + id + ")");
        // Playback runs to completion while waiting, after which the state is -1.
        assertTrue(until("wait 100", "'completed'").contains("on(" + id + ",'completed')"));
        assertEquals("-1", r(E + "GetState(" + id + ")"));
        out = x(E + "Play(\"/e\",false,1,\"on\")");
        id = out.substring(3, out.indexOf('\n'));
        x(E + "Resume(" + id + ")");
        // The scheduled error fires during playback and also moves the player to state -1.
        assertTrue(until("wait 100", "'error'").contains("on(" + id + ",'error')"));
        assertEquals("-1", r(E + "GetState(" + id + ")"));
        // A path with no media gives -1 instead of an id.
        assertEquals("-1", r(E + "Play(\"/n\",false,1,\"on\")"));
    }

    @Test
    public void textToSpeech() {
        Start.launch();
        x("TTS_init(\"zh\",\"CN\")");
        // A supported locale gives status 1 and produces speech; an unsupported one gives status
        // 2, and speaking then produces nothing.
        assertEquals("1", r("TTS_getStatus()"));
        assertTrue(x("TTS_speak(\"你好\")").contains("spoke: 你好\n"));
        x("TTS_init(\"xx\",\"YY\")");
        assertEquals("2", r("TTS_getStatus()"));
        assertFalse(x("TTS_speak(\"你好\")").contains("spoke:"));
    }

    @Test
    public void photoPickerResult() {
        ShadowActivity a = shadowOf(Start.launch());
        // Request code 10001 with result 0 (RESULT_CANCELED) and no data still reports to JS, with
        // empty lists.
        a.callOnActivityResult(10001, 0, null);
        // With result -1 (RESULT_OK), the single photoPath is reported, and the empty thumbPath
        // yields an empty thumb list.
        a.callOnActivityResult(10001, -1, new Intent().putExtra("photoPath", "/p.jpg").putExtra("thumbPath", ""));
        // maxCount is static. Above 1 the photoPaths list extra is read instead; it is set back to
        // 1 afterwards.
        PhotoPicker.maxCount = 9;
        a.callOnActivityResult(10001, -1, new Intent().putStringArrayListExtra("photoPaths", new ArrayList<>(Arrays.asList("/a", "/b"))));
        PhotoPicker.maxCount = 1;
        String f = "if(window.onPhotoPickerResult!=null){window.onPhotoPickerResult(";
        // The last three JS lines must be the three results in call order; the first js() call
        // only supplies the failure message.
        assertTrue(js(), js().endsWith(f + "0,[],[])}\n" + f + "0,[\"/p.jpg\"],[])}\n" + f + "0,[\"/a\",\"/b\"],[])}\n"));
    }
}
