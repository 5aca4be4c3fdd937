// Stand-in for the QQ open SDK's Tencent class (com.tencent.tauth), not served by Maven Central:
// only the members QQTool and CocosBaseActivity call. The QQ app is the host: it is looked up in
// the package manager, a share hands the Bundle to it by intent (a local image under one of the
// app's FileProvider roots is granted to it through that provider), and its activity result goes
// back to the share's listener through onActivityResultData.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    static final String QQ_PACKAGE = "com.tencent.mobileqq";
    static final int REQUEST_SHARE_TO_QQ = 4101;
    static final int REQUEST_SHARE_TO_QZONE = 4102;
    static final int ERROR_QQ_NOT_INSTALLED = -6;
    static final int ERROR_BAD_RESPONSE = -4;

    private static boolean permissionGranted = false;
    private static final SparseArray<IUiListener> pendingShares = new SparseArray<>();

    private final String appId;
    private final Context context;
    private final String authority;

    private Tencent(String appId, Context context, String authority) {
        this.appId = appId;
        this.context = context;
        this.authority = authority;
    }

    /** The user's consent to the SDK; no instance is made before it. */
    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public static Tencent createInstance(String appId, Context context, String authority) {
        if (!permissionGranted) {
            return null;
        }
        return new Tencent(appId, context, authority);
    }

    private static boolean hasQQ(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isSupportShareToQQ(Context context) {
        return hasQQ(context);
    }

    public static boolean isSupportPushToQZone(Context context) {
        return hasQQ(context);
    }

    public boolean isQQInstalled(Context context) {
        return hasQQ(context);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, REQUEST_SHARE_TO_QQ, "com.tencent.tauth.action.SHARE_TO_QQ");
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, REQUEST_SHARE_TO_QZONE, "com.tencent.tauth.action.SHARE_TO_QZONE");
    }

    private void share(final Activity activity, Bundle params, IUiListener listener, final int requestCode, String action) {
        if (!hasQQ(activity)) {
            listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "QQ is not installed", QQ_PACKAGE));
            return;
        }
        final Intent intent = new Intent(action).setPackage(QQ_PACKAGE).putExtras(params).putExtra("appId", appId);
        String image = params.getString("imageLocalUrl", params.getString("imageUrl"));
        if (image != null && new File(image).isFile()) {
            try {
                ClipData clip = ClipData.newRawUri("image", FileProvider.getUriForFile(context, authority, new File(image)));
                intent.setClipData(clip);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (IllegalArgumentException outsideRoots) {
                // outside the FileProvider's roots: QQ reads the path as given in the extras
            }
        }
        synchronized (pendingShares) {
            pendingShares.put(requestCode, listener);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    /**
     * Hands a QQ share's activity result to the listener that share gave (the given one when that
     * share is no longer known). False for a request code that is not a QQ share.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_SHARE_TO_QQ && requestCode != REQUEST_SHARE_TO_QZONE) {
            return false;
        }
        IUiListener target;
        synchronized (pendingShares) {
            target = pendingShares.get(requestCode, listener);
            pendingShares.remove(requestCode);
        }
        if (resultCode != Activity.RESULT_OK) {
            target.onCancel();
            return true;
        }
        int code = data == null ? 0 : data.getIntExtra("error_code", 0);
        if (code != 0) {
            target.onError(new UiError(code, data.getStringExtra("error_msg"), data.getStringExtra("error_detail")));
            return true;
        }
        String response = data == null ? null : data.getStringExtra("response");
        try {
            target.onComplete(new JSONObject(response == null ? "{}" : response));
        } catch (JSONException e) {
            target.onError(new UiError(ERROR_BAD_RESPONSE, "bad response", response));
        }
        return true;
    }
}
