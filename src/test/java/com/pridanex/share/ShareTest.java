/*
 * Checks, under Robolectric, that the game's share and pay calls to WeChat, QQ and DingTalk build
 * the expected intents, and that each app's answer comes back to the game as a script. Each test
 * first calls Start.launch, then feeds command lines to Start.exec and matches its text output:
 * started intents follow "started:", return values follow "=> ", and scripts handed to the game
 * follow "JS: ". Work that finishes later is collected by until, which keeps issuing "wait 100".
 * The other apps' answers are faked in one of three ways: by a WeChat SDK message, by
 * onActivityResult on the top activity, or by starting an entry activity with extras.
 */
package com.pridanex.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.pridanex.AppHelper;
import com.pridanex.Start;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** J16 WeChat share, J17 WeChat pay result, J18 QQ share, J19 DingTalk share result. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The text a started intent shows when it targets WeChat's entry activity; finding it in the
     * output means a request was handed to WeChat.
     */
    private static final String WX = "cmp=com.tencent.mm/.plugin.base.stub.WXEntryActivity";
    /**
     * The script the game gets when a WeChat share is refused or cancelled.
     */
    private static final String SHARED_FALSE = "JS: if(window.onShareCallback!=null){window.onShareCallback('weixin',false)}";

    /** Random pixels: they do not compress well. */
    private static byte[] png(int w, int h) {
        // One opaque ARGB pixel per entry, so w=600, h=400 gives 240000 ints.
        int[] colors = new int[w * h];
        // The fixed seed gives the same image bytes on every run.
        Random random = new Random(1);
        for (int i = 0; i < colors.length; i++) {
            // The alpha byte is forced to 0xff and nextInt(0x1000000) fills the 24 colour bits.
            colors[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect on the bytes.
        Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static String cut(String out) {
        // Shortens byte-array dumps in failure messages: a bracketed run of at least 80 digits,
        // commas, minus signs and spaces, such as the thumbnail data, becomes "[..]".
        return out.replaceAll("\\[[-0-9, ]{80,}\\]", "[..]");
    }

    private static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(part + " in " + cut(out), out.contains(part));
        }
    }

    private static File pngFile(String name, int w, int h) throws Exception {
        // The file goes in the test application's cache dir, and its File is returned so that its
        // path can be pasted into command lines.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        return Files.write(file.toPath(), png(w, h)).toFile();
    }

    /** Runs line, then the worker threads until the output shows expect (at most 5 s). */
    private static String until(String line, String expect) {
        String out = Start.exec(line);
        // 50 rounds of 100 ms give the 5 s limit. The output of every round is appended, so expect
        // may appear in any of them. If it never shows, the whole output is returned and the
        // caller's assertion fails on it.
        for (int i = 0; i < 50 && !out.contains(expect); i++) {
            out += Start.exec("wait 100");
        }
        return out;
    }

    private static void initWeixin() {
        Start.launch();
        // Every WeChat test sets an app id through the plugin settings before any share or pay
        // call.
        Start.exec("com.pridanex.AppHelper.initPluginSettings('{\"WX_APP_ID\":\"wx0123456789abcdef\"}')");
    }

    @Test
    public void weixinShareBuildsAndSendsRequests() throws Exception {
        initWeixin();
        // Although WeChat is not installed, the requests below are still started, so the share
        // path does not stop on this check.
        assertEquals("=> false\n", Start.exec("com.pridanex.AppHelper.isWXAppInstalled()")); // no WeChat app here
        // a big thumbnail over http: unless scaled down the SDK refuses the request
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final byte[] image = png(600, 400);
        server.createContext("/t.png", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        String out;
        try {
            // The server was bound to port 0, so the actual port is read back from its address.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/t.png";
            out = until("com.pridanex.AppHelper.share('https://example.com/p', 'T', 'D', '" + url + "', true, 'weixin')", "started:");
        } finally {
            // Stopping in finally frees the port even when until throws.
            server.stop(0);
        }
        // The thumbnail bytes begin -1, -40 (0xFF 0xD8, the JPEG start marker), so the 600x400 PNG
        // was re-encoded as JPEG. Scene 1 is WeChat's timeline, chosen by the true argument.
        has(out, WX, "_wxwebpageobject_webpageUrl=https://example.com/p", "_wxobject_title=T", "_wxobject_description=D",
                "_wxobject_thumbdata=[-1, -40", "_wxapi_sendmessagetowx_req_scene=1");
        // Starting the request does not answer the game; the answer comes later from WeChat, as
        // weixinShareResultReachesTheGame tests.
        assertFalse(cut(out), out.contains("onShareCallback"));

        // With an empty URL and thumbnail, the description is sent as a plain text message, and
        // false selects scene 0, a chat.
        out = until("com.pridanex.AppHelper.share('', 'T', 'hello', '', false, 'weixin')", "started:");
        has(out, "_wxtextobject_text=hello", "_wxapi_sendmessagetowx_req_scene=0");

        // The mini-program launch reports true even though WeChat is not installed.
        assertEquals("=> true\n", Start.exec("com.pridanex.AppHelper.launchMiniProgram('gh_abc', 'pages/a', 'test')"));
    }

    @Test
    public void weixinPhotoPickKeepsTimelineAndMissingImageIsRefused() throws Exception {
        initWeixin();
        // A photo share first opens the system image picker, and only the pick result reaches
        // WeChat.
        String out = Start.exec("com.pridanex.AppHelper.sharePhoto('/p', 'a.jpg', '', true, 'weixin')");
        has(out, "act=android.intent.action.PICK typ=image/*");
        // Answering the picker sends the image as JPEG data, and the timeline flag given before
        // the pick is still applied afterwards.
        out = until("pick " + pngFile("photo.png", 40, 30), "started:");
        has(out, WX, "_wximageobject_imageData=[-1, -40", "_wxapi_sendmessagetowx_req_scene=1");

        Start.exec("com.pridanex.AppHelper.sharePhoto('/p', 'a.jpg', '', false, 'weixin')");
        // Cancelling the picker sends nothing to WeChat and tells the game the share failed.
        out = until("pick cancel", "JS:");
        assertFalse(cut(out), out.contains(WX));
        has(out, SHARED_FALSE);

        // An image path that does not exist gets the same failure callback.
        has(until("com.pridanex.AppHelper.shareImage('/no/such.png', false, 'weixin')", "JS:"), SHARED_FALSE);
    }

    /** Sends resp to entry as the WeChat app does (the SDK's own channel), returns what the game heard. */
    private static String fromWeixin(String entry, BaseResp resp) {
        Bundle bundle = new Bundle();
        // The response's fields go into the bundle the way the SDK's own channel carries them, and
        // the token key marks the message as coming from WeChat.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.pridanex.ddschool";
        // The target is the app's wxapi entry class named by entry, so the share and pay entries
        // are reached the same way.
        args.targetClassName = "com.pridanex.ddschool.wxapi." + entry;
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
        // "wait 0" runs the pending work without waiting and returns what was sent to the game.
        return Start.exec("wait 0");
    }

    @Test
    public void weixinShareResultReachesTheGame() {
        initWeixin();
        // A new Resp has errCode 0, which the game receives as a successful share.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        assertTrue(fromWeixin("WXEntryActivity", resp).contains("window.onShareCallback('weixin',true)"));
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertTrue(fromWeixin("WXEntryActivity", resp).contains(SHARED_FALSE));
        // an intent that did not come from WeChat is ignored
        String out = Start.exec("start com.pridanex.ddschool.wxapi.WXEntryActivity {\"_wxapi_command_type\":2}");
        assertFalse(cut(out), out.contains("JS:"));
        // The entry activity closes itself, so it is not left on top.
        assertFalse(Start.top().getClass().getName(), Start.top().getClass().getName().contains("wxapi"));
    }

    @Test
    public void weixinPayResultReachesTheGame() {
        initWeixin();
        PayResp resp = new PayResp();
        // The pay result is mapped to 0 for success, 1 for a user cancel and 2 for other errors
        // such as ERR_COMM. Both failure codes carry the same failure text.
        assertTrue(fromWeixin("WXPayEntryActivity", resp).contains("JS: if(window.onPayResult!=null){window.onPayResult(0,'支付成功')}"));
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertTrue(fromWeixin("WXPayEntryActivity", resp).contains("window.onPayResult(1,'支付失败')"));
        resp.errCode = BaseResp.ErrCode.ERR_COMM;
        assertTrue(fromWeixin("WXPayEntryActivity", resp).contains("window.onPayResult(2,'支付失败')"));
    }

    private static String qqResult(int requestCode, int resultCode, Intent data) {
        // the GL thread may run the script at once: count from before the call
        int seen = ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).size();
        // The result is delivered to the top activity as if QQ had returned to it.
        shadowOf(Start.top()).callOnActivityResult(requestCode, resultCode, data);
        Start.settle();
        List<ShadowLog.LogItem> scripts = ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG);
        // Only the scripts logged after this result are returned.
        return scripts.subList(seen, scripts.size()).toString();
    }

    private static void qqChecks(String expect) {
        // Whether or not QQ is installed, all four checks give the same answer, which the caller
        // passes in.
        for (String check : new String[] {"isQQInstalled", "isTIMInstalled", "isSupportShareToQQ", "isSupportPushToQZone"}) {
            assertEquals(check, expect, Start.exec("com.pridanex.qq.QQTool." + check + "()"));
        }
    }

    @Test
    public void qqShareWritesThumbnailHandsOnAndAnswersTheGame() throws Exception {
        Start.launch();
        // The callback name given here is the one the scripts later call.
        Start.exec("com.pridanex.qq.QQTool.init('1101', 'window.qqcb')");
        qqChecks("=> false\n");
        File img = pngFile("qq.png", 300, 200);
        // With QQ missing, the image share answers the game at once with code -6 and starts no
        // intent.
        String out = until("com.pridanex.qq.QQTool.shareImg('" + img + "', false)", "JS:");
        has(out, "JS: if(window.qqcb!=null){window.qqcb('share','-6',");

        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // Once a package named com.tencent.mobileqq is installed, all four checks report true.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        qqChecks("=> true\n");
        out = until("com.pridanex.qq.QQTool.shareURL('https://example.com/q', 'T', 'S', '" + img + "', false)", "started:");
        String thumb = AppHelper.getCacheDir(false) + "/qq_share.jpg";
        // The 300x200 image is written out as a 120x120 thumbnail, so both sides are 120 and the
        // aspect ratio is not kept.
        Bitmap written = BitmapFactory.decodeFile(thumb);
        assertEquals(120, written.getWidth());
        assertEquals(120, written.getHeight());
        has(out, "act=com.tencent.tauth.action.SHARE_TO_QQ flg=0x1 pkg=com.tencent.mobileqq", "imageUrl=" + thumb,
                "targetUrl=https://example.com/q", "req_type=1", "appId=1101");
        // A QQ result of ret 0 calls the game back with 'share' alone. This test uses request code
        // 4101 after a QQ share and 4102 after a QZone share.
        assertTrue(qqResult(4101, Activity.RESULT_OK, new Intent().putExtra("response", "{\"ret\":0}"))
                .contains("if(window.qqcb!=null){window.qqcb('share')}"));

        out = until("com.pridanex.qq.QQTool.shareImg('" + img + "', true)", "started:");
        // The QZone share passes the original file path rather than the thumbnail.
        has(out, "SHARE_TO_QZONE", "imageLocalUrl=" + img, "req_type=5");
        // A cancelled result gives code '1' together with a cancel message.
        assertTrue(qqResult(4102, Activity.RESULT_CANCELED, null).contains("window.qqcb('share','1','取消了分享')"));
        until("com.pridanex.qq.QQTool.shareImg('" + img + "', false)", "started:");
        Intent error = new Intent().putExtra("error_code", 5).putExtra("error_msg", "bad");
        // Error extras reach the game as the code and message taken from the intent.
        assertTrue(qqResult(4101, Activity.RESULT_OK, error).contains("window.qqcb('share','5','bad')"));
        // a thumbnail that does not load: the URL share goes without one
        out = until("com.pridanex.qq.QQTool.shareURL('https://example.com/q', 'T', 'S', '" + img + ".none', false)", "started:");
        has(out, "SHARE_TO_QQ", "targetUrl=https://example.com/q");
        assertFalse(out, out.contains("imageUrl="));
    }

    @Test
    public void dingTalkShareResultReachesTheGame() {
        Start.launch();
        // An error code of 0 in the DingTalk extras is reported as a successful share, and -2 as a
        // failure.
        has(Start.exec("start com.pridanex.ddschool.ddshare.DDShareActivity {\"_dd_resp_errcode\":0}"),
                "JS: if(window.onShareCallback!=null){window.onShareCallback('dingding',true)}");
        has(Start.exec("start com.pridanex.ddschool.ddshare.DDShareActivity {\"_dd_resp_errcode\":-2}"),
                "window.onShareCallback('dingding',false)");
        // The DingTalk activity closes itself after answering.
        assertFalse(Start.top().getClass().getName().contains("ddshare"));
    }
}
