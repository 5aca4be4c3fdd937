/*
 * Offers a new app version in a dialog and downloads and installs it. updateDialog builds a dialog
 * whose update button calls update. update runs download on a new thread, then posts back to the
 * activity's UI thread to show a toast on failure, or to install the file when
 * AppHelper.isNeedInstall accepts it. The shared instance keeps whichever activity was last passed
 * to getInstance, and later dialogs and downloads use that activity.
 */
package com.pridanex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.pridanex.AppHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The self-update behind AppHelper.updateAppDialog and AppHelper.updateApp: the APK is
 * downloaded into the app's root dir and handed to AppHelper.isNeedInstall and installApk.
 */
public class AppUpdateHelper {
    private static AppUpdateHelper instance;
    private Activity activity;

    public static synchronized AppUpdateHelper getInstance(Activity activity) {
        if (instance == null) {
            instance = new AppUpdateHelper();
        }
        // Replaced on every getInstance call, so the most recent caller's activity shows the
        // dialog and receives the result.
        instance.activity = activity;
        return instance;
    }

    /**
     * Shows the message with an update button; a forced update has no later button and cannot
     * be cancelled.
     */
    public void updateDialog(final String downloadUrl, final String apkName, final String message, final boolean isForce) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("发现新版本");
        builder.setMessage(message);
        // The back key and outside touches do not close the dialog. With the later button left out
        // when forced, updating is the only way to leave it.
        builder.setCancelable(false);
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                update(downloadUrl, apkName, isForce);
            }
        });
        if (!isForce) {
            builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.create().show();
    }

    /**
     * Downloads off the UI thread into <app root dir>/apkName, then back on the UI thread installs
     * it when its version is newer. A failed download is told to the user by a toast. isForce only
     * shapes the dialog.
     */
    public void update(final String downloadUrl, final String apkName, final boolean isForce) {
        // Captured now, so a later getInstance with another activity cannot redirect this
        // download's toast or install.
        final Activity act = activity;
        // A fixed name per apkName: downloading the same name again overwrites the earlier file.
        final String apkPath = AppHelper.getAppRootDir("pridanex") + "/" + apkName;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking network and file I/O, so it runs on this background thread rather than
                // the UI thread.
                boolean downloaded = download(downloadUrl, apkPath);
                // The toast and the install are UI work, so they are posted back to the main
                // thread.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!downloaded) {
                            Toast.makeText(act, "新版本下载失败，请稍后重试", Toast.LENGTH_LONG).show();
                        } else if (AppHelper.isNeedInstall(apkPath)) {
                            AppHelper.installApk(apkPath);
                        } else {
                            Log.d(AppHelper.appTag, "downloaded apk is not newer: " + apkPath);
                        }
                    }
                });
            }
        }).start();
    }

    private static boolean download(String downloadUrl, String apkPath) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            // Timeouts in milliseconds. The read timeout limits each wait for more data, not the
            // whole download.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status other than 200, 206 or 404 for example, counts as a failure, and no file
            // is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(AppHelper.appTag, "apk download failed: HTTP " + connection.getResponseCode() + " " + downloadUrl);
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(new File(apkPath));
            // Copies in 8 KiB chunks. Only read bytes are written because the last chunk is
            // usually shorter than the buffer.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            return true;
        } catch (IOException e) {
            Log.e(AppHelper.appTag, "apk download failed: " + e);
            // Removes a partly written file so it is not left at apkPath after an error.
            new File(apkPath).delete();
            return false;
        } finally {
            if (connection != null) {
                // Runs on success, on a bad status and on an exception alike.
                connection.disconnect();
            }
        }
    }
}
