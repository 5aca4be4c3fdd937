package com.pridanex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionsUtils {
    /**
     * Request code of every runtime permission request made here. Android refuses negative codes.
     */
    public static final int REQUEST_CODE = 0;

    /**
     * True when any of the permissions is not granted.
     */
    public static boolean lacksPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when all are granted; otherwise the missing ones are requested and false is returned.
     */
    public static Boolean checkPermissions(Activity activity, String... permissions) {
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (lacksPermissions(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        requestPermissions(activity, missing.toArray(new String[0]));
        return false;
    }

    public static void requestPermissions(Activity activity, String... permissions) {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }

    /**
     * Opens this app's details page in Settings, where the user can grant permissions.
     */
    public static void startAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * True when every result of a permission request is granted.
     */
    public static boolean checkGrantStatus(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
