/*
 * Connects a Cocos game's JS layer to the Tencent QQ SDK so it can share links and images to QQ or
 * Qzone and get the outcome back as a JS call. init, through doInit, must run first. It stores the
 * JS callback name, takes the app ID from the argument or the manifest meta-data, and creates the
 * shared Tencent client only when an ID is found. The share methods and isQQInstalled all go
 * through that client. A URL share loads its thumbnail through getImgFromPath, which reads from
 * the network, the packaged assets or a local file and caps network and asset images with
 * scaleOrignImg. Every share hands a qqShareListener to the SDK, which turns the outcome into a
 * call of the form callbackName('share', ...).
 */
package com.pridanex.qq;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.pridanex.AppHelper;
import com.pridanex.CocosBaseActivity;
import com.pridanex.qrcode.decoding.BitmapUtils;
import com.pridanex.utils.AppUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class QQTool{

    /**
     * Created lazily by getInstance, and every static wrapper goes through it, so the client, app
     * ID and callback name are shared by all calls.
     */
    public static volatile QQTool instance;
    /**
     * Side length in pixels of the square thumbnail written for URL shares.
     */
    private final int THUMB_SIZE = 120;
    /**
     * Longest side allowed for network and asset images loaded by getImgFromPath.
     */
    private final int MAX_IMG_SIZE = 1024;
    protected Tencent mTencent = null; //qq分享用的
    protected String LOG_TAG = "pridanex";
    protected String QQ_APPID = "";
    private String APP_NAME = "";
    /**
     * Name of a JS function, spliced as raw source into the scripts the listener sends, so it must
     * be a valid JS expression.
     */
    public String callbackName = "";

    public static QQTool getInstance(){
        if(instance == null){
            instance=new QQTool();
        }
        return instance;
    }

    /**
     * The parameter holds the QQ app ID. A null or empty value falls back to the QQ_APPID
     * meta-data entry, while APP_NAME always comes from meta-data.
     */
    public void doInit(final String wxAppId,String callback){
        callbackName = callback;
        Tencent.setIsPermissionGranted(true);
        Bundle metaData = AppUtils.getMetaData(CocosBaseActivity.getContext());
        if(wxAppId == null || wxAppId.isEmpty()){
            QQ_APPID = metaData.getString("QQ_APPID");
        }else{
            QQ_APPID = wxAppId;
        }
        APP_NAME = metaData.getString("APP_NAME");
        if(QQ_APPID != null && !QQ_APPID.isEmpty()){
            // The authority passed to the SDK is the package name followed by ".fileProvider".
            String authority = CocosBaseActivity.getContext().getPackageName() + ".fileProvider";
            mTencent = Tencent.createInstance(QQ_APPID, CocosBaseActivity.getContext().getApplicationContext(),authority);
        }
    }

    public static void init(final String qqId,final String callback){
        QQTool.getInstance().doInit(qqId,callback);
    }

    /**
     *
     * @param url 网页地址
     * @param title 标题
     * @param text 内容
     * @param thumbPath 缩略图路径，支持网络图 本地sd卡图片，app打包文件图片
     * @param isQQZone 是否分享到qq空间
     */
    public void doShareURL(final String url,final String title,final String text,final String thumbPath,final boolean isQQZone){
        // Because this name is fixed, each URL share overwrites the same cached thumbnail file.
        final String thumbFileName = "qq_share.jpg";
        // Runs on a new thread because getImgFromPath may open a network stream. The SDK share
        // call is also made from this worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                // req_type 1 is paired with targetUrl here, while doShareImg uses req_type 5 with
                // imageLocalUrl.
                params.putInt("req_type", 1);
                params.putString("title", title);
                params.putString("summary",  text);
                params.putString("targetUrl",  url);
                params.putString("appName", APP_NAME);
                Bitmap thumb = getImgFromPath(thumbPath);
                String imgLocalPath = AppHelper.getCacheDir(false)+"/"+thumbFileName;

                // The thumbnail is written as a 120x120 file at quality 80, and its local path,
                // not thumbPath, is what goes into imageUrl.
                // A thumbnail that failed to load is left out, and the share goes without one.
                if(thumb != null){
                    BitmapUtils.getInstance().scaleBitmapToFile(thumb,THUMB_SIZE,THUMB_SIZE,true,imgLocalPath,80);
                    // The source bitmap is recycled once its scaled copy is written to disk.
                    thumb.recycle();

                    params.putString("imageUrl", imgLocalPath);
                }
                // isQQZone selects the Qzone or the QQ share, and each share gets its own
                // listener.
                if(isQQZone){
                    mTencent.shareToQzone(Cocos2dxHelper.getActivity(), params, new qqShareListener());
                }else{
                    mTencent.shareToQQ(Cocos2dxHelper.getActivity(), params, new qqShareListener());
                }
            }
        }).start();
    }

    /**
     * The path is passed to the SDK as imageLocalUrl exactly as given, without being loaded,
     * scaled or checked for existence.
     */
    public void doShareImg(final String imgPath,final boolean isQQZone){
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bundle params = new Bundle();
                params.putInt("req_type", 5);
                params.putString("imageLocalUrl",imgPath);
                params.putString("appName", APP_NAME);
                if(isQQZone){
                    mTencent.shareToQzone(Cocos2dxHelper.getActivity(), params, new qqShareListener());
                }else{
                    mTencent.shareToQQ(Cocos2dxHelper.getActivity(), params, new qqShareListener());
                }
            }
        }).start();
    }

    public static void shareURL(final String url, final String title, final String text, final String thumbPath,final boolean isQQZone){
        QQTool.getInstance().doShareURL(url,title,text,thumbPath,isQQZone);
    }


    public static void shareImg(final String imgPath,final boolean isQQZone){
        QQTool.getInstance().doShareImg(imgPath,isQQZone);
    }

    public static boolean isSupportShareToQQ(){
        return Tencent.isSupportShareToQQ(Cocos2dxHelper.getActivity());
    }

    public static boolean isSupportPushToQZone(){
        return Tencent.isSupportPushToQZone(Cocos2dxHelper.getActivity());
    }

    public static boolean isQQInstalled(){
        // Uses the instance's Tencent client, so init must have created it first.
        return QQTool.getInstance().mTencent.isQQInstalled( Cocos2dxHelper.getActivity());
    }

    public static boolean isTIMInstalled(){
        return QQTool.getInstance().mTencent.isQQInstalled( Cocos2dxHelper.getActivity());
    }

    /**
     * qq分享的返回回调
     */
    protected class qqShareListener implements IUiListener {
        /**
         * Only logs the response. Unlike onComplete(Object), it sends nothing to JS.
         */
        public void onComplete(JSONObject response) {
            Log.d(LOG_TAG, "shareImgToQQ onComplete " + response.toString());
        }
        @Override
        public void onComplete(Object o) {
            Log.d(LOG_TAG, "shareImgToQQ onComplete object " + o.toString());
            // With callbackName "onShare", this runs if(onShare!=null){onShare('share')}. Success
            // is reported by the single 'share' argument.
            AppHelper.callJsFun("if("+callbackName+"!=null){" + callbackName + "('share')}");
        }

        @Override
        public void onError(UiError uiError) {
            Log.d(LOG_TAG, "shareImgToQQ onError " + uiError.errorCode+" msg:"+uiError.errorMessage+" detail:"+uiError.errorDetail);
            // Failures add the SDK error code and message as the second and third arguments.
            // Cancel and warning below use the fixed codes '1' and '2'.
            AppHelper.callJsFun("if("+callbackName+"!=null){" + callbackName + "('share','"+uiError.errorCode+"','"+uiError.errorMessage+"')}");
        }

        @Override
        public void onCancel() {
            Log.d(LOG_TAG, "shareImgToQQ onCancel");
            AppHelper.callJsFun("if("+callbackName+"!=null){" + callbackName + "('share','1','取消了分享')}");
        }

        @Override
        public void onWarning(int code) {
            Log.d(LOG_TAG, "shareImgToQQ onWarning reason:"+code);
            AppHelper.callJsFun("if("+callbackName+"!=null){" + callbackName + "('share','2','出现了问题')}");
        }
    }


    /**
     * Chooses a source by path prefix. The result is null for a null path, a failed load or a
     * missing file. Only network and asset images are scaled down, and local files are decoded at
     * full size.
     */
    private Bitmap getImgFromPath(String imgPath){
        Bitmap bmp = null;
        if(imgPath == null){
            return null;
        }
        // indexOf(...) == 0 is a case-sensitive prefix test.
        if(imgPath.indexOf("http://") == 0 || imgPath.indexOf("https://") == 0){ //网络图
            Log.e("weixin","getImgFromPath  send image from Internet:"+imgPath);
            InputStream is = null;
            try {
                is = new URL(imgPath).openStream();
                bmp = BitmapFactory.decodeStream(is);
                is.close();
                // Any exception while opening or decoding leaves bmp as last assigned, usually
                // null, and it is only printed.
                bmp = scaleOrignImg(bmp,MAX_IMG_SIZE);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if(imgPath.indexOf("file:///android_asset") == 0){ //打包文件图
            Log.e("weixin","getImgFromPath  ssend image from app zip:"+imgPath);
            AssetManager am = Cocos2dxHelper.getActivity().getResources().getAssets();
            InputStream is = null;
            try {
                is = am.open(imgPath.replace("file:///android_asset/",""));
                bmp = BitmapFactory.decodeStream(is);
                is.close();
                bmp = scaleOrignImg(bmp,MAX_IMG_SIZE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{ //本地文件
            Log.e("weixin","getImgFromPath  from local path:"+imgPath);
            File file = new File(imgPath);
            if(file.exists()){
                bmp = BitmapFactory.decodeFile(imgPath);
            }else{
                Log.e("weixin","getImgFromPath  from local path: 没有这个图片路径:");
            }
        }
        return bmp;
    }

    /**
     * Scales an image so its longer side equals MaxSize and keeps the aspect ratio. Images already
     * within MaxSize are returned unchanged.
     */
    private  Bitmap  scaleOrignImg(Bitmap bmp,int MaxSize){
        if(bmp == null){ // the stream held no decodable image
            return null;
        }
        int picWidth  = bmp.getWidth();
        int picHeight = bmp.getHeight();
        // 超过最大尺寸时按比例缩小
        if (picWidth > MaxSize || picHeight > MaxSize){
            int newWidth;
            int newHeight;
            if (bmp.getHeight() <= bmp.getWidth()){
                // For 2048x1536 with MaxSize 1024, height = round(1024 × 0.75) = 768 and width =
                // 1024. Square images take this branch as well.
                newHeight = Math.round(MaxSize * ((float)bmp.getHeight() / bmp.getWidth()));//去整
                newWidth  = MaxSize;
            }else{
                // For 1000x3000, width = round(1024 × 0.333) = 341 and height = 1024.
                newWidth = Math.round(MaxSize * ((float)bmp.getWidth() / bmp.getHeight()));//去整
                newHeight = MaxSize;
            }
            bmp = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
            Log.e("weixin","缩小图片>>>>>>>>>>>>>>>>>width："+picWidth+"  height:"+picHeight+"  "+newWidth+"  "+newHeight);
        }
        return  bmp;
    }
}
