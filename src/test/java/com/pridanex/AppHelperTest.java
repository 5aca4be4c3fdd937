package com.pridanex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.*;
import android.net.*;
import android.os.ParcelFileDescriptor;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** J3-J14 and J20: the bridge core behind AppHelper and CocosBaseActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {
    static final String PKG = "com.pridanex.ddschool", CAM = "android.permission.CAMERA";

    static String x(String call) {
        return Start.exec("com.pridanex.AppHelper." + call);
    }

    static String r(String call) {
        String out = x(call);
        return out.substring(out.indexOf("=>") + 3, out.indexOf('\n', out.indexOf("=>")));
    }

    static String js() {
        Start.settle();
        StringBuilder b = new StringBuilder();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            b.append(i.msg).append('\n');
        }
        return b.toString();
    }

    static String until(String line, String text) {
        String out = "";
        for (int i = 0; i < 100 && !out.contains(text); i++) {
            out += Start.exec(line);
        }
        return out;
    }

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

    static String q(String s) {
        return JSON.toJSONString(s);
    }

    @Test
    public void deviceAndAppInfoAreTheHosts() {
        Activity a = Start.launch();
        assertEquals(PKG, r("getPackageName()"));
        assertEquals("ddschool", r("getAppName()"));
        assertEquals("22", r("getAPILevel()"));
        assertEquals("35", r("getAndroidApiLevel()"));
        assertEquals(r("getDeviceId()"), r("getDeviceId()"));
        assertNotEquals(r("getUUID()"), r("getUUID()"));
        assertEquals(android.os.Build.MODEL, JSON.parseObject(r("getDeviceInfo()")).getString("model"));
        assertEquals("false", r("isAppPaused()"));
        assertFalse(r("getDeviceVersion()").isEmpty());
        assertNotNull(AppHelper.getMac(a));
        assertEquals("", r("getSimOperator()"));
        shadowOf(a.getSystemService(TelephonyManager.class)).setSimOperator("46007");
        assertEquals("china_mobile", r("getSimOperator()"));
        assertEquals("true", r("isNetAvailable()"));
        assertEquals("mobile", r("getNetworkType()"));
        ShadowConnectivityManager cm = shadowOf(a.getSystemService(ConnectivityManager.class));
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wifi", r("getNetworkType()"));
        cm.setActiveNetworkInfo(null);
        assertEquals("false", r("isNetAvailable()"));
        assertEquals("none", r("getNetworkType()"));
    }

    @Test
    public void privacyConfirmedTellsTheGameOnceAndTheIdFallsBackToTheKeptUuid() throws Exception {
        int[] hits = {0};
        HttpServer s = serve("/cert", "PEM".getBytes(), hits);
        Activity a = Start.launch();
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(PKG).applicationInfo.metaData
                .putString("OAID_CERT_URL", "http://127.0.0.1:" + s.getAddress().getPort() + "/cert");
        String out = x("onUserConfirmedPrivacy(\"cb\")") + Start.exec("wait 50");
        s.stop(0);
        assertEquals(out, 1, out.split("cb\\(\\)", -1).length - 1);
        assertEquals(1, hits[0]);
        SharedPreferences prefs = a.getSharedPreferences("pridanex", 0);
        String id = r("getDeviceId()");
        assertEquals(prefs.getString("udid_uuid", ""), id);
        // an OAID kept by an earlier run is the device id at the next launch, and the game is told at once
        prefs.edit().putString("oaid", "OA-1").commit();
        Start.launch();
        assertEquals("OA-1", r("getDeviceId()"));
        assertTrue(x("onUserConfirmedPrivacy(\"cb2\")").contains("JS: if(cb2){cb2()}"));
        ReflectionHelpers.setStaticField(OAIDHelper.class, "instance", null);
    }

    @Test
    public void logAndDebugString() {
        Start.launch();
        x("log(\"E\",\"t\",\"boom\")");
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("pridanex").get(ShadowLog.getLogsForTag("pridanex").size() - 1).type);
        x("appendDebugInfo(\"a\")");
        assertTrue(x("appendDebugInfo(\"b\")").endsWith("a;b;';\n"));
    }

    @Test
    public void toastAndDialogButtonsAnswerTheGame() {
        Start.launch();
        x("toast(\"hi\",true)");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.getLatestToast().getDuration());
        x("showDialog(\"T\",\"M\",\"Yes\",\"No\",\"cb\",\"7\")");
        assertTrue(Start.exec("click No").contains("JS: if(cb){cb(\"7\",false)}"));
        x("showDialog(\"T\",\"M\",\"Yes\",\"\",\"cb\",\"8\")");
        assertEquals("dialog: T | M\n  [Yes]\n", Start.exec("show").replaceAll("(?s).*(?=dialog)", ""));
        assertTrue(Start.exec("click Yes").contains("JS: if(cb){cb(\"8\",true)}"));
    }

    @Test
    public void filesLandReadBackAndAreRemoved() throws Exception {
        Activity a = Start.launch();
        x("writeFileData(\"f.txt\",\"数据\")");
        assertEquals("数据", r("readFileData(\"f.txt\")"));
        assertEquals("", r("readFileData(\"none\")"));
        assertEquals(a.getFilesDir().getPath(), r("getAppRootDir(\"pridanex\")"));
        ShadowEnvironment.setExternalStorageState("mounted");
        String root = r("getAppRootDir(\"pridanex\")");
        assertTrue(root.endsWith("/pridanex") && new File(root).isDirectory());
        assertEquals(a.getExternalCacheDir().getPath(), r("getCacheDir(true)"));
        assertEquals(a.getCacheDir().getPath(), r("getCacheDir(false)"));
        File src = new File(root, "src/sub/f.txt");
        src.getParentFile().mkdirs();
        Files.write(src.toPath(), "x".getBytes());
        assertEquals("true", r("copyFile(" + q(src.getPath()) + "," + q(root + "/g.txt") + ")"));
        assertEquals("false", r("copyFile(" + q(root + "/none") + "," + q(root + "/h.txt") + ")"));
        assertEquals("true", r("copyFolder(" + q(root + "/src") + "," + q(root + "/dst") + ")"));
        assertEquals("x", new String(Files.readAllBytes(new File(root, "dst/sub/f.txt").toPath())));
        assertEquals("false", r("copyFolder(" + q(root + "/g.txt") + "," + q(root + "/d2") + ")"));
        assertEquals("false", r("copyFileFromAssets(\"none\"," + q(root + "/a") + ")"));
        assertEquals("true", r("removeDirectoryInBackground(" + q(root + "/dst") + ")"));
        x("recursionDeleteFile(" + q(root + "/src") + ")");
        for (int i = 0; i < 100 && new File(root, "dst").exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(new File(root, "dst").exists() || new File(root, "src").exists());
    }

    /** A media store for the test: rows in SQLite, each row's image in a file. */
    public static class Media extends ContentProvider {
        SQLiteDatabase db;

        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table t(_id integer primary key,_display_name,mime_type,relative_path,_data)");
            return true;
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return db.query("t", p, s, a, null, null, o);
        }

        public Uri insert(Uri u, ContentValues v) {
            return ContentUris.withAppendedId(u, db.insert("t", null, v));
        }

        public int delete(Uri u, String s, String[] a) {
            return db.delete("t", s, a);
        }

        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }

        public String getType(Uri u) {
            return null;
        }

        public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), u.getLastPathSegment()), ParcelFileDescriptor.parseMode(m));
        }
    }

    @Test
    public void imagesAreSavedAndGoToTheAlbum() throws Exception {
        Activity a = Start.launch();
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        String path = a.getExternalFilesDir(null) + "/i.png";
        assertEquals("true", r("saveBase64StrToImg(" + q(Base64.encodeToString(png.toByteArray(), 0)) + "," + q(path) + ",\"100\")"));
        assertEquals(Color.RED, BitmapFactory.decodeFile(path).getPixel(3, 2));
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), Base64.decode(AppHelper.getBase64StrFromFile(path), 0));
        assertEquals("", r("getBase64StrFromFile(\"/none\")"));
        for (String p : new String[] {path, path, "/other/i.png"}) {
            assertEquals("true", r("saveImgToAlbum(" + q(p) + ",\"\",\"pridanex\")"));
        }
        Cursor c = media.query(null, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("i.png|image/png|Pictures/pridanex", c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3));
        assertEquals(4, BitmapFactory.decodeFile(new File(a.getCacheDir(), c.getString(0)).getPath()).getWidth());
    }

    @Test
    public void otherAppsAreStartedByIntents() {
        Activity a = Start.launch();
        assertEquals("false", r("checkAppInstalled(\"com.other\")"));
        PackageInfo info = new PackageInfo();
        info.packageName = "com.other";
        shadowOf(a.getPackageManager()).installPackage(info);
        assertEquals("true", r("checkAppInstalled(\"com.other\")"));
        assertTrue(x("openIntent(\"com.other\",\"com.other.Main\")").contains(
                "started: Intent { act=android.intent.action.MAIN cat=[android.intent.category.LAUNCHER] flg=0x10000000 cmp=com.other/.Main }"));
        String out = x("openAppMarket(\"\")");
        assertTrue(out, out.contains("started: Intent { act=android.intent.action.VIEW dat=market:"));
        out = x("startAppSettings()");
        assertTrue(out, out.contains("started: Intent { act=android.settings.APPLICATION_DETAILS_SETTINGS dat=package:"));
    }

    @Test
    public void permissionsAreRequestedAndSettingsOpened() {
        Activity a = Start.launch();
        String both = q(CAM + ",android.permission.RECORD_AUDIO");
        assertEquals("true", r("lacksPermissions(" + both + ")"));
        Start.exec("grant " + CAM);
        assertEquals("true", r("lacksPermissions(" + both + ")"));
        Start.exec("grant android.permission.RECORD_AUDIO");
        assertEquals("false", r("lacksPermissions(" + both + ")"));
        x("checkPermissions(" + q(CAM + ",android.permission.READ_PHONE_STATE") + ")");
        assertArrayEquals(new String[] {"android.permission.READ_PHONE_STATE"}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        String settings = "started: Intent { act=android.settings.APPLICATION_DETAILS_SETTINGS dat=package:";
        assertTrue(until("wait 100", "started:").contains(settings));
        ((CocosBaseActivity) a).onRequestPermissionsResult(-5, new String[] {CAM}, new int[] {-1});
        assertTrue(Start.exec("click 设置").contains(settings));
    }

    @Test
    public void selfUpdateInstallsTheDownloadedNewerApk() throws Exception {
        File dir = Files.createTempDirectory("apk").toFile(), m = new File(dir, "AndroidManifest.xml"), apk = new File(dir, "u.apk");
        Files.write(m.toPath(), ("<manifest xmlns:android='http://schemas.android.com/apk/res/android' package='" + PKG + "' android:versionCode='2'/>").getBytes());
        assertEquals(0, new ProcessBuilder("aapt", "package", "-M", m.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .inheritIO().start().waitFor());
        HttpServer s = serve("/u.apk", Files.readAllBytes(apk.toPath()), new int[1]);
        String url = "http://127.0.0.1:" + s.getAddress().getPort();
        Activity a = Start.launch();
        x("updateAppDialog(" + q(url + "/u.apk") + ",\"u.apk\",\"新功能\",false)");
        assertTrue(Start.exec("show").contains("dialog: 发现新版本 | 新功能\n  [立即更新]\n  [以后再说]"));
        Start.exec("grant android.permission.REQUEST_INSTALL_PACKAGES");
        Start.exec("click 立即更新");
        String out = until("wait 50", "started:");
        assertTrue(out, out.contains("act=android.intent.action.VIEW dat=content://" + PKG + ".fileProvider/"));
        assertTrue(out, out.contains("typ=application/vnd.android.package-archive flg=0x10000001"));
        File got = new File(a.getFilesDir(), "u.apk");
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(got.toPath()));
        assertEquals("false", r("isNeedInstall(" + q(m.getPath()) + ")"));
        // a forced update has no later button, and a failed download is told
        x("updateAppDialog(" + q(url + "/none") + ",\"v.apk\",\"m\",true)");
        assertFalse(Start.exec("show").contains("以后再说"));
        Start.exec("click 立即更新");
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Start.exec("wait 50");
        }
        s.stop(0);
        assertEquals("新版本下载失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        // without the install permission, its settings open instead
        shadowOf(a.getApplication()).denyPermissions("android.permission.REQUEST_INSTALL_PACKAGES");
        x("installApk(" + q(got.getPath()) + ")");
        assertTrue(until("wait 50", "started:").contains("started: Intent { act=android.settings.MANAGE_UNKNOWN_APP_SOURCES dat=package:"));
    }

    /** J12 ends the process, so it runs in a child JVM; the restart intent is read as the process ends. */
    @Test
    public void exitRestartAndFontScaleEndTheProcess() throws Exception {
        String[] modes = {"exit", "font", "perm"};
        Process[] ps = new Process[3];
        for (int i = 0; i < 3; i++) {
            ps[i] = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-XX:TieredStopAtLevel=1", "-cp", System.getProperty("java.class.path"),
                    "-Djava.library.path=" + System.getProperty("java.library.path"), "-Drobolectric.usePreinstrumentedJars=false",
                    "-Dj12=" + modes[i], "org.junit.runner.JUnitCore", Child.class.getName()).redirectErrorStream(true).start();
        }
        String restart = "ended Intent { act=android.intent.action.MAIN cat=[android.intent.category.LAUNCHER] flg=0x10008000 cmp=" + PKG + "/.AppActivity }";
        for (int i = 0; i < 3; i++) {
            String out = new String(ps[i].getInputStream().readAllBytes());
            assertEquals(out, 0, ps[i].waitFor());
            assertTrue(out, out.contains(i == 0 ? "ended null" : restart));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Child {
        @Test
        public void run() {
            Activity a = Start.launch();
            Runtime.getRuntime().addShutdownHook(new Thread(() ->
                    System.out.println("ended " + shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())));
            if (System.getProperty("j12").equals("exit")) {
                x("exitApp()");
            } else if (System.getProperty("j12").equals("font")) {
                Configuration c = new Configuration(a.getResources().getConfiguration());
                c.fontScale = 1.3f;
                a.onConfigurationChanged(c);
            } else {
                ((CocosBaseActivity) a).checkReqPermission(a, "tip", CAM);
                Start.exec("click 好的");
                assertEquals(CAM, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
                Start.exec("grant " + CAM);
                Start.exec("wait 3000");
            }
            fail("still running");
        }
    }

    @Test
    public void ebookAudioPreparesSeeksCompletesAndFails() {
        Start.launch();
        Start.exec("media /b/a.mp3 {\"duration\":1000}");
        ShadowMediaPlayer.MediaInfo bad = new ShadowMediaPlayer.MediaInfo(1000, 0);
        bad.scheduleErrorAtOffset(100, 1, 2);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/b/e.mp3"), bad);
        String out = x("ebookMediaPlayerPlay(\"/b/a.mp3\",false,0.5,\"on\")"), id = out.substring(3, out.indexOf('\n'));
        assertTrue(out, out.contains("JS: if(on){on(" + id + ",'prepared');}"));
        assertEquals("2", r("ebookMediaPlayerGetState(" + id + ")"));
        x("ebookMediaPlayerResume(" + id + ")");
        assertEquals("1", r("ebookMediaPlayerGetState(" + id + ")"));
        x("ebookMediaPlayerPause(" + id + ")");
        assertEquals("2", r("ebookMediaPlayerGetState(" + id + ")"));
        assertEquals("1000", r("ebookMediaPlayerGetDuration(" + id + ")"));
        assertTrue(x("ebookMediaPlayerSeekTo(" + id + ",-5)").contains("on(" + id + ",'seeked')"));
        assertEquals("0", r("ebookMediaPlayerGetCurrentPosition(" + id + ")"));
        x("ebookMediaPlayerResume(" + id + ")");
        assertTrue(until("wait 100", "'completed'").contains("on(" + id + ",'completed')"));
        assertEquals("-1", r("ebookMediaPlayerGetState(" + id + ")"));
        x("ebookMediaPlayerStop(" + id + ")");
        assertEquals("-1", r("ebookMediaPlayerGetDuration(" + id + ")"));
        out = x("ebookMediaPlayerPlay(\"/b/e.mp3\",false,1,\"on\")");
        id = out.substring(3, out.indexOf('\n'));
        x("ebookMediaPlayerResume(" + id + ")");
        assertTrue(until("wait 100", "'error'").contains("on(" + id + ",'error')"));
        assertEquals("-1", r("ebookMediaPlayerGetState(" + id + ")"));
        assertEquals("-1", r("ebookMediaPlayerPlay(\"/b/none.mp3\",false,1,\"on\")"));
        assertEquals("-1", r("ebookMediaPlayerPlay(\"\",false,1,\"on\")"));
    }

    static TextToSpeech.OnInitListener engine() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener();
    }

    @Test
    public void textToSpeechTellsItsStatesApart() {
        Start.launch();
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        x("TTS_init(\"zh\",\"CN\")");
        assertEquals("0", r("TTS_getStatus()"));
        TextToSpeech.OnInitListener first = engine();
        first.onInit(TextToSpeech.SUCCESS);
        assertEquals("1", r("TTS_getStatus()"));
        x("TTS_speak(\"你好\")");
        assertEquals("你好", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        x("TTS_init(\"xx\",\"YY\")");
        engine().onInit(TextToSpeech.SUCCESS);
        assertEquals("2", r("TTS_getStatus()"));
        x("TTS_speak(\"no\")");
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        x("TTS_init(\"zh\",\"CN\")");
        engine().onInit(TextToSpeech.ERROR);
        first.onInit(TextToSpeech.SUCCESS);
        assertEquals("3", r("TTS_getStatus()"));
    }

    @Test
    public void photoPickerResultsReachTheGame() {
        ShadowActivity a = shadowOf(Start.launch());
        a.callOnActivityResult(10001, 0, null);
        a.callOnActivityResult(10001, -1, new Intent().putExtra("photoPath", "/p/a.jpg").putExtra("thumbPath", ""));
        PhotoPicker.maxCount = 9;
        a.callOnActivityResult(10001, -1, new Intent().putStringArrayListExtra("photoPaths", new ArrayList<>(Arrays.asList("/a", "/b")))
                .putStringArrayListExtra("thumbPaths", new ArrayList<>(Arrays.asList("/t"))));
        PhotoPicker.maxCount = 1;
        String f = "if(window.onPhotoPickerResult!=null){window.onPhotoPickerResult(";
        assertTrue(js(), js().endsWith(f + "0,[],[])}\n" + f + "0,[\"/p/a.jpg\"],[])}\n" + f + "0,[\"/a\",\"/b\"],[\"/t\"])}\n"));
    }
}
