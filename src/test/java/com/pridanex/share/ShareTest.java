package com.pridanex.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J16 WeChat share, J17 WeChat pay result, J18 QQ share, J19 DingTalk share result. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private static final String WX = "cmp=com.tencent.mm/.plugin.base.stub.WXEntryActivity";
    private static final String SHARED_FALSE = "JS: if(window.onShareCallback!=null){window.onShareCallback('weixin',false)}";

    /** A w x h image of random pixels (does not compress well), as PNG bytes. */
    private static byte[] png(int w, int h) {
        int[] colors = new int[w * h];
        Random random = new Random(1);
        for (int i = 0; i < colors.length; i++) {
            colors[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static File pngFile(String name, int w, int h) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(w, h));
        }
        return file;
    }

    private static void initWeixin() {
        Start.launch();
        Start.exec("com.pridanex.AppHelper.initPluginSettings('{\"WX_APP_ID\":\"wx0123456789abcdef\"}')");
    }

    @Test
    public void weixinShareBuildsAndSendsRequests() throws Exception {
        initWeixin();
        assertEquals("=> false\n", Start.exec("com.pridanex.AppHelper.isWXAppInstalled()"));
        assertEquals("=> false\n", Start.exec("com.pridanex.AppHelper.isShareAvailable()"));
        // a big noisy thumbnail over http: it must be scaled down or the SDK refuses the request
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
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/t.png";
            out = Start.exec("com.pridanex.AppHelper.share('https://example.com/p', 'T', 'D', '" + url + "', true, 'weixin')")
                    + Start.exec("wait 600");
        } finally {
            server.stop(0);
        }
        assertTrue(out, out.contains(WX));
        assertTrue(out, out.contains("_wxwebpageobject_webpageUrl=https://example.com/p"));
        assertTrue(out, out.contains("_wxobject_title=T") && out.contains("_wxobject_description=D"));
        assertTrue(out, out.contains("_wxobject_thumbdata=[B") && out.contains("_wxapi_sendmessagetowx_req_scene=1"));
        assertFalse(out, out.contains("onShareCallback"));

        out = Start.exec("com.pridanex.AppHelper.share('', 'T', 'hello', '', false, 'weixin')") + Start.exec("wait 300");
        assertTrue(out, out.contains("_wxtextobject_text=hello") && out.contains("_wxapi_sendmessagetowx_req_scene=0"));

        assertEquals("=> true\n", Start.exec("com.pridanex.AppHelper.launchMiniProgram('gh_abc', 'pages/a', 'test')"));
    }

    @Test
    public void weixinPhotoPickKeepsTimelineAndMissingImageIsRefused() throws Exception {
        initWeixin();
        String out = Start.exec("com.pridanex.AppHelper.sharePhoto('/p', 'a.jpg', '', true, 'weixin')");
        assertTrue(out, out.contains("act=android.intent.action.PICK typ=image/*"));
        out = Start.exec("pick " + pngFile("photo.png", 40, 30)) + Start.exec("wait 300");
        assertTrue(out, out.contains(WX) && out.contains("_wximageobject_imageData=[B"));
        assertTrue(out, out.contains("_wxapi_sendmessagetowx_req_scene=1"));

        Start.exec("com.pridanex.AppHelper.sharePhoto('/p', 'a.jpg', '', false, 'weixin')");
        out = Start.exec("pick cancel") + Start.exec("wait 300");
        assertFalse(out, out.contains(WX));
        assertTrue(out, out.contains(SHARED_FALSE));

        out = Start.exec("com.pridanex.AppHelper.shareImage('/no/such.png', false, 'weixin')") + Start.exec("wait 300");
        assertTrue(out, out.contains(SHARED_FALSE));
    }

    /** Sends resp to entry as the WeChat app does (the SDK's own channel), returns what the game heard. */
    private static String fromWeixin(String entry, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.pridanex.ddschool";
        args.targetClassName = "com.pridanex.ddschool.wxapi." + entry;
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
        return Start.exec("wait 0");
    }

    @Test
    public void weixinShareResultReachesTheGame() {
        initWeixin();
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        assertTrue(fromWeixin("WXEntryActivity", resp).contains("window.onShareCallback('weixin',true)"));
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertTrue(fromWeixin("WXEntryActivity", resp).contains(SHARED_FALSE));
        // an intent that did not come from WeChat is ignored
        String out = Start.exec("start com.pridanex.ddschool.wxapi.WXEntryActivity {\"_wxapi_command_type\":2}");
        assertFalse(out, out.contains("JS:"));
        assertFalse(Start.top().getClass().getName(), Start.top().getClass().getName().contains("wxapi"));
    }

    @Test
    public void weixinPayResultReachesTheGame() {
        initWeixin();
        PayResp resp = new PayResp();
        assertTrue(fromWeixin("WXPayEntryActivity", resp).contains("JS: if(window.onPayResult!=null){window.onPayResult(0,'支付成功')}"));
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertTrue(fromWeixin("WXPayEntryActivity", resp).contains("window.onPayResult(1,'支付失败')"));
        resp.errCode = BaseResp.ErrCode.ERR_COMM;
        assertTrue(fromWeixin("WXPayEntryActivity", resp).contains("window.onPayResult(2,'支付失败')"));
    }

    private static String qqResult(int requestCode, int resultCode, Intent data) {
        shadowOf(Start.top()).callOnActivityResult(requestCode, resultCode, data);
        return Start.exec("wait 0");
    }

    @Test
    public void qqShareWritesThumbnailHandsOnAndAnswersTheGame() throws Exception {
        Start.launch();
        Start.exec("com.pridanex.qq.QQTool.init('1101', 'window.qqcb')");
        for (String check : new String[] {"isQQInstalled", "isTIMInstalled", "isSupportShareToQQ", "isSupportPushToQZone"}) {
            assertEquals("=> false\n", Start.exec("com.pridanex.qq.QQTool." + check + "()"));
        }
        File img = pngFile("qq.png", 300, 200);
        String out = Start.exec("com.pridanex.qq.QQTool.shareImg('" + img + "', false)") + Start.exec("wait 300");
        assertTrue(out, out.contains("JS: if(window.qqcb!=null){window.qqcb('share','-6',"));

        Application app = RuntimeEnvironment.getApplication();
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app.getPackageManager()).installPackage(qq);
        for (String check : new String[] {"isQQInstalled", "isTIMInstalled", "isSupportShareToQQ", "isSupportPushToQZone"}) {
            assertEquals("=> true\n", Start.exec("com.pridanex.qq.QQTool." + check + "()"));
        }
        out = Start.exec("com.pridanex.qq.QQTool.shareURL('https://example.com/q', 'T', 'S', '" + img + "', false)") + Start.exec("wait 300");
        String thumb = AppHelper.getCacheDir(false) + "/qq_share.jpg";
        Bitmap written = BitmapFactory.decodeFile(thumb);
        assertEquals(120, written.getWidth());
        assertEquals(120, written.getHeight());
        assertTrue(out, out.contains("act=com.tencent.tauth.action.SHARE_TO_QQ pkg=com.tencent.mobileqq"));
        assertTrue(out, out.contains("imageUrl=" + thumb) && out.contains("targetUrl=https://example.com/q"));
        assertTrue(out, out.contains("req_type=1") && out.contains("appId=1101"));
        assertTrue(qqResult(10103, Activity.RESULT_OK, new Intent().putExtra("key_response", "{\"ret\":0}"))
                .contains("JS: if(window.qqcb!=null){window.qqcb('share')}"));

        out = Start.exec("com.pridanex.qq.QQTool.shareImg('" + img + "', true)") + Start.exec("wait 300");
        assertTrue(out, out.contains("SHARE_TO_QZONE") && out.contains("imageLocalUrl=" + img) && out.contains("req_type=5"));
        assertTrue(qqResult(10104, Activity.RESULT_CANCELED, null).contains("window.qqcb('share','1','取消了分享')"));
        Start.exec("com.pridanex.qq.QQTool.shareImg('" + img + "', false)");
        Start.exec("wait 300");
        Intent error = new Intent().putExtra("key_error_code", 5).putExtra("key_error_msg", "bad");
        assertTrue(qqResult(10103, Activity.RESULT_OK, error).contains("window.qqcb('share','5','bad')"));
    }

    @Test
    public void dingTalkShareResultReachesTheGame() {
        Start.launch();
        String out = Start.exec("start com.pridanex.ddschool.ddshare.DDShareActivity {\"_dd_resp_errcode\":0}");
        assertTrue(out, out.contains("JS: if(window.onShareCallback!=null){window.onShareCallback('dingding',true)}"));
        out = Start.exec("start com.pridanex.ddschool.ddshare.DDShareActivity {\"_dd_resp_errcode\":-2}");
        assertTrue(out, out.contains("window.onShareCallback('dingding',false)"));
        assertFalse(Start.top().getClass().getName().contains("ddshare"));
    }
}
