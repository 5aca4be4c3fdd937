/*
 * WeChat sharing through one ShareKit instance. init sets the app id and the IWXAPI, which every
 * send and launchMiniProgram use, so it must run first. The web, image and text sends each start a
 * thread. That thread loads the image through getImgFromPath, scaled to at most 1024 on its longer
 * side, adds a JPEG thumbnail at most 150 on its longer side, and passes the message to send. send
 * sets the scene from isTimeline. The static isTimeline also remembers the last scene chosen, for
 * the picked-photo path that completes in another class.
 */
package com.pridanex.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.pridanex.AppHelper;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * WeChat sharing through the OpenSDK. Images come from a local path, an asset
 * (file:///android_asset/...) or an http(s) URL, so each send builds its request on a worker
 * thread. When the SDK refuses a request the game hears onShareResult("weixin", false); the
 * answer of a sent one comes back through WXEntryActivity.
 */
public class ShareKit {

    // Request code of the photo picker; CocosBaseActivity.onActivityResult shares its result.
    private static final int REQUEST_PICK_PHOTO = 257;
    // Longer side of a thumbnail: 150x150 JPEG stays far below WXMediaMessage.THUMB_LENGTH_LIMIT.
    private static final int THUMB_SIZE = 150;
    /**
     * Longest side, in pixels, that getImgFromPath keeps for an image it loads.
     */
    private static final int MAX_IMG_SIZE = 1024;

    private static ShareKit instance;
    /**
     * Static and overwritten by every send call, so it holds the scene of the most recent request.
     */
    public static boolean isTimeline = false;
    public String wxappId;
    private IWXAPI api;

    public static ShareKit getInstance() {
        if (instance == null) {
            instance = new ShareKit();
        }
        return instance;
    }

    public void init(String wxAppId) {
        wxappId = wxAppId;
        // The application context lets the API outlive the activity it was created from.
        api = WXAPIFactory.createWXAPI(Cocos2dxHelper.getActivity().getApplicationContext(), wxAppId, false);
        api.registerApp(wxAppId);
    }

    public boolean isAvailable() {
        // False before init as well as when WeChat is not installed.
        return api != null && api.isWXAppInstalled();
    }

    public void sendWebToWeixin(final String url, final String title, final String text, final String imgPathOrUrl, final boolean isTimeline) {
        ShareKit.isTimeline = isTimeline;
        new Thread(new Runnable() {
            @Override
            public void run() {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                msg.description = text;
                Bitmap bmp = getImgFromPath(imgPathOrUrl);
                // Without an image the webpage is still shared, just with no thumbnail.
                if (bmp != null) {
                    msg.thumbData = thumbData(bmp);
                }
                send("webpage", msg, isTimeline);
            }
        }).start();
    }

    public void sendImgToWeixin(final String imgPathOrUrl, final boolean isTimeline) {
        ShareKit.isTimeline = isTimeline;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = getImgFromPath(imgPathOrUrl);
                WXMediaMessage msg;
                if (bmp != null) {
                    msg = new WXMediaMessage(new WXImageObject(bmp));
                    msg.thumbData = thumbData(bmp);
                } else {
                    // no image data: the SDK's argument check refuses it
                    msg = new WXMediaMessage(new WXImageObject());
                }
                send("img", msg, isTimeline);
            }
        }).start();
    }

    public void sendTextToWeixin(final String text, final boolean isTimeline) {
        ShareKit.isTimeline = isTimeline;
        new Thread(new Runnable() {
            @Override
            public void run() {
                WXMediaMessage msg = new WXMediaMessage(new WXTextObject(text));
                msg.description = text;
                send("text", msg, isTimeline);
            }
        }).start();
    }

    /**
     * Lets the user pick a photo (request 257); CocosBaseActivity shares it with the isTimeline
     * kept here. photoSavePath and photoSaveName are not used.
     */
    public void sendPhotoToWeixin(String photoSavePath, String photoSaveName, boolean isTimeline) {
        ShareKit.isTimeline = isTimeline;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        Activity activity = Cocos2dxHelper.getActivity();
        activity.startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    /**
     * type "1"/"test" opens the test build, "2"/"preview" the preview, anything else the release.
     */
    public boolean launchMiniProgram(String appName, String path, String type) {
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = appName;
        req.path = path;
        // Both the numeric and the word form are accepted, e.g. "2" and "preview" both open the
        // preview build.
        if ("1".equals(type) || "test".equals(type)) {
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
        } else if ("2".equals(type) || "preview".equals(type)) {
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
        } else {
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        }
        boolean sent = api.sendReq(req);
        Log.d(AppHelper.appTag, "weixin launchMiniProgram " + appName + " path:" + path + " type:" + req.miniprogramType + " sent:" + sent);
        return sent;
    }

    private void send(String type, WXMediaMessage msg, boolean isTimeline) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The type prefix plus the current millis tags the request, e.g. "webpage" followed by the
        // time, so each log line can be matched to its request.
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        boolean sent = api.sendReq(req);
        Log.d(AppHelper.appTag, "weixin sendReq " + req.transaction + " scene:" + req.scene + " sent:" + sent);
        // Only a refused request is reported here; the result of a request that was sent arrives
        // later through the WeChat entry activity.
        if (!sent) {
            AppHelper.onShareResult("weixin", false);
        }
    }

    private static byte[] thumbData(Bitmap bmp) {
        Bitmap thumb = scale(bmp, THUMB_SIZE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The thumbnail is always JPEG at quality 85, whatever the source format.
        thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }

    /** Shrinks so the longer side is at most maxSize, keeping the aspect ratio. */
    private static Bitmap scale(Bitmap bmp, int maxSize) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        if (w <= maxSize && h <= maxSize) {
            return bmp;
        }
        // Example: 3000x2000 with maxSize 150 gives 150 by round(150*2000/3000)=100. Math.max(1,
        // ...) keeps a very thin image, such as 3000x5, from rounding to a zero height.
        if (h <= w) {
            return Bitmap.createScaledBitmap(bmp, maxSize, Math.max(1, Math.round(maxSize * (float) h / w)), true);
        }
        return Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(maxSize * (float) w / h)), maxSize, true);
    }

    /** Reads the image the way QQTool does: http(s) URL, packaged asset, else a local file. */
    private static Bitmap getImgFromPath(String imgPath) {
        if (imgPath == null) {
            return null;
        }
        Bitmap bmp = null;
        try {
            // indexOf(...) == 0 tests that the string starts with the scheme.
            if (imgPath.indexOf("http://") == 0 || imgPath.indexOf("https://") == 0) {
                try (InputStream is = new URL(imgPath).openStream()) {
                    bmp = BitmapFactory.decodeStream(is);
                }
            } else if (imgPath.indexOf("file:///android_asset") == 0) {
                try (InputStream is = Cocos2dxHelper.getActivity().getAssets().open(imgPath.replace("file:///android_asset/", ""))) {
                    bmp = BitmapFactory.decodeStream(is);
                }
            } else {
                // decodeFile returns null for a missing or undecodable file, which the null check
                // below logs.
                bmp = BitmapFactory.decodeFile(imgPath);
            }
        } catch (Exception e) {
            Log.e(AppHelper.appTag, "weixin getImgFromPath failed: " + imgPath + " " + e);
        }
        if (bmp == null) {
            Log.e(AppHelper.appTag, "weixin getImgFromPath no image: " + imgPath);
            return null;
        }
        // Large images are shrunk to MAX_IMG_SIZE before use as message data or as a thumbnail
        // source.
        return scale(bmp, MAX_IMG_SIZE);
    }
}
