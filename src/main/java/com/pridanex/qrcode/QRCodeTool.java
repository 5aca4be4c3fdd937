/*
 * Lets the JS layer scan QR codes and create QR code images. scan checks the camera permission. If
 * it is missing it requests it and re-checks after a delay, and if it is granted it opens
 * CaptureActivity with a filter string. A decoded result arrives through onScanResult and is
 * forwarded by checkAndSendQrcodeToJs to the JS function set by regCallback, after quotes,
 * backslashes and line breaks are escaped. createQRImg encodes text with ZXing into a bitmap of
 * the chosen size and colours, overlays a centred logo through addLogo when given one, and saves
 * it. Static fields hold the callback name and the pending scan result.
 */
package com.pridanex.qrcode;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.pridanex.AppHelper;
import com.pridanex.CocosBaseActivity;
import com.pridanex.qrcode.decoding.BitmapUtils;
import com.pridanex.utils.PermissionsUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class QRCodeTool {

    /**
     * Set by regCallback. If it is still null when a result arrives, the script becomes
     * if(null!=null){...}, so nothing is called.
     */
    private static String jsCallbackName = null;

    /**
     * Pending scan result. It is set by onScanResult and cleared by checkAndSendQrcodeToJs before
     * the JS call is issued.
     */
    private static String qrcode = null;

    private static int QR_WIDTH = 200;
    private static int QR_HEIGHT = 200;

    /**
     * Runs on the UI thread. regStr reaches CaptureActivity as the SCAN_FILTER extra.
     */
    public static void scan(final String regStr){
        final Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CocosBaseActivity act = (CocosBaseActivity)activity;
                final String[] PERMISSIONS = {Manifest.permission.CAMERA};
                boolean needRequestPermission = PermissionsUtils.lacksPermissions(act,PERMISSIONS);
                Log.i("pridanex", "获取权限:"+needRequestPermission);
                if(needRequestPermission){ //如果没有权限的话--申请权限
                    Log.i("pridanex", "没有获取到权限啊");
                    // The permission answer is not awaited, so a call that lacks the permission
                    // never opens the scanner. scan has to be called again after the permission is
                    // granted.
                    PermissionsUtils.checkPermissions(act,PERMISSIONS);

                    // 延时再检查一次权限
                    final Timer timer = new Timer();
                    // Fires once, 500 ms later, on the Timer's own thread, so the dialog is posted
                    // back to the UI thread. The dialog is shown only if the permission is still
                    // missing and the app is in the foreground.
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            // The single check is done, so the timer's thread can end.
                            timer.cancel();
                            boolean needRequestPermission  = PermissionsUtils.lacksPermissions(activity,PERMISSIONS);
                            if (needRequestPermission && CocosBaseActivity.isForeground) { //是在前台
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        act.showMissingPermissionDialog("请点击 \"设置\"-\"权限\" -\"相机\"");
                                    }
                                });
                            }
                        }
                    };
                    timer.schedule(task, 500);
                }else if(!needRequestPermission){
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("SCAN_FILTER",regStr);

                    intent.putExtras(bundle);
                    intent.setClass(activity,CaptureActivity.class);

                    try{
                        // Request code 0. A failure to start the activity is logged and otherwise
                        // ignored.
                        activity.startActivityForResult(intent, 0);
                    }catch (Exception e){
                        Log.v("pridanex-android", "Can not find:com.pridanex.qrcode.CaptureActivity "+e);
                    }
                }
            }
        });
    }

    /**
     * Unlike scan, this launches an external scanner through the ZXing SCAN intent action in
     * PRODUCT_MODE instead of CaptureActivity.
     */
    public static void sanceProduct(){
        final Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
                activity.startActivityForResult(intent, 0);
            }
        });
    }

    public static void regCallback(String callbackName){
        jsCallbackName = callbackName;
    }

    public static void onScanResult(String result){
        qrcode = result;
        checkAndSendQrcodeToJs();
    }


    public  static void  checkAndSendQrcodeToJs(){
        if(qrcode == null){
            return;
        }
        // 转义扫描内容，避免拼接进js字符串时被执行
        String safeCode = qrcode.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        String fun = "if("+jsCallbackName+"!=null){"+jsCallbackName+"('"+ safeCode +"')}";
        // Clearing the field before the call means a repeated check cannot deliver the same code
        // twice.
        qrcode = null;
        AppHelper.callJsFun(fun);
    }

    /**
     * Closes the scanner only if CaptureActivity reports a live instance, and does nothing
     * otherwise.
     */
    public  static void stopScan(){
        CaptureActivity ca = CaptureActivity.getInstance();
        if(ca != null){
            ca.finish();
        }
    }


    /**
     * 生成二维码图片
     * @param content  字符串content是生成二维码的字符串信息
     * @param saveImgPath  保存图片路径
     * @param QR_WH  图片边长
     * @param frontColor  二维码前景色
     * @param bgColor 二维码背景色
     * @param inCorrectLevel inCorrectLevel表示二维码的纠错等级，有4个等级，分别是 L, M, Q, H 。腐蚀性由下到大
     * @param logoPath   logo路径
     * @param logoScale  缩放多少倍  2表示缩小2倍
     * @param outImgQuality  输出图片质量 0-100
     * @param padding   二维码与边框的内边距
     * @return 是否保存成功
     */
    public static boolean createQRImg(final String content, final String saveImgPath,final int QR_WH,
                                      final String frontColor, final String bgColor, final String inCorrectLevel,
                                      final String logoPath, final int logoScale, final int outImgQuality, final int padding){
        try {
            // Null or empty content returns false without writing a file.
            if (content == null || "".equals(content) || content.length() < 1) {
                return false;
            }
            // 配置二维码参数
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // ZXing reads MARGIN as the quiet-zone width in modules.
            hints.put(EncodeHintType.MARGIN, padding);
            // A level other than L, M, Q or H, such as "X", leaves the hint unset, so ZXing's
            // default level applies. Only WriterException is caught, so a null level, colour or
            // logo path, or a colour Color.parseColor rejects, throws to the caller.
            if(inCorrectLevel.equalsIgnoreCase("L")){
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            }else if(inCorrectLevel.equalsIgnoreCase("M")){
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            }else if(inCorrectLevel.equalsIgnoreCase("Q")){
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q);
            }else if(inCorrectLevel.equalsIgnoreCase("H")){
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            }
            // 生成二维矩阵,编码时要指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
            BitMatrix matrix = new QRCodeWriter().encode(content,BarcodeFormat.QR_CODE, QR_WH, QR_WH, hints);
            int width = QR_WH;
            int height = QR_WH;

            // 二维矩阵转为一维像素数组,也就是一直横着排了
            int[] pixels = new int[width * height];
            // Color.parseColor takes strings such as "#000000" or "#80FF0000".
            int _frontColor = Color.parseColor(frontColor);
            int _bgColor = Color.parseColor(bgColor);

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major indexing: with width 200, the module at x=3, y=2 goes to index 2 ×
                    // 200 + 3 = 403.
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = _frontColor;
                    } else {
                        pixels[y * width + x] = _bgColor;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            // An empty logoPath skips the overlay. A logo that fails to decode is null, and
            // addLogo then returns the QR bitmap unchanged.
            if(!logoPath.equalsIgnoreCase("")){
                Bitmap logo = BitmapFactory.decodeFile(logoPath);
                bitmap = addLogo(bitmap,logo,logoScale);
                if (logo != null) logo.recycle();
            }
            // The bitmap is recycled after saving whether or not the save succeeded, and the save
            // result is returned.
            boolean ok = BitmapUtils.getInstance().saveBitmap(bitmap, saveImgPath, outImgQuality);
            bitmap.recycle();
            return ok;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Bitmap合成
     *
     * @param src 二维码图片
     * @param logo logo图片
     * @param sizeScale logo缩小倍数
     * @return 合成后的图片
     */
    private static Bitmap addLogo(Bitmap src, Bitmap logo,int sizeScale) {
        if (src == null) {
            return null;
        }

        if (logo == null) {
            return src;
        }

        // 获取图片的宽高
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();

        if (srcWidth == 0 || srcHeight == 0) {
            return null;
        }

        if (logoWidth == 0 || logoHeight == 0) {
            return src;
        }

        // 根据原图的尺寸，logo的尺寸都放大N倍

        float scaleFactor = srcWidth * 1.0f / sizeScale / logoWidth;
        Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(src, 0, 0, null);
            // Scaling about the centre keeps the centred logo centred. With the numbers above, x =
            // (400 - 50) / 2 = 175 maps to 200 + (175 - 200) × 2 = 150, so the logo spans 150 to
            // 250.
            canvas.scale(scaleFactor,scaleFactor,srcWidth/2,srcHeight/2);
            canvas.drawBitmap(logo, (srcWidth - logoWidth) / 2, (srcHeight - logoHeight) / 2, null);

            canvas.save();
            canvas.restore();
        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }
}
