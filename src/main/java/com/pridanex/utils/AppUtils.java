package com.pridanex.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.pridanex.AppHelper;

public class AppUtils {

    /**
     * The application's meta-data from the manifest (the settings TARGET_DEVICE, APP_ID, ...),
     * or null when the package cannot be looked up.
     */
    public static Bundle getMetaData(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(AppHelper.appTag, "getMetaData failed: " + e.getMessage());
            return null;
        }
    }
}
