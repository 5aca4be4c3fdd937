/*
 * Lets a Cocos2d-x JavaScript game call Android services through static methods. Many of these
 * methods fetch the current activity from Cocos2dxHelper or Cocos2dxActivity, post UI work to the
 * UI thread, and send results back to script on the GL thread through callJsFun or
 * Cocos2dxJavascriptJavaBridge.evalString. A registry of MediaPlayer objects, keyed by increasing
 * integer ids and guarded by one lock, lets script start, control and poll audio by id, and player
 * events come back as calls to a named script function. The other methods cover network state, app
 * update and install, files and assets, album images, sharing, push tags, permissions, device
 * identifiers and app-store navigation. Two static strings carry state across calls: debug text
 * accumulates and is mirrored into window.debug_str, and a privacy callback stored by
 * onUserConfirmedPrivacy waits until tellJsOAIDReady fires it once.
 */
package com.pridanex;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pridanex.cos.CosKit;
import com.pridanex.debugger.DebuggerActivity;
import com.pridanex.oaid.OAIDHelper;
import com.pridanex.share.ShareKit;
import com.pridanex.tts.TTSTool;
import com.pridanex.utils.AppUpdateHelper;
import com.pridanex.utils.PermissionsUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * All members are static, so every field here is shared by all callers and threads in the process.
 */
public class AppHelper {
    /**
     * Used as the log tag by most log calls in this class; because it is public and non-final,
     * reassigning it changes the tag of later logs.
     */
    public static String appTag = "pridanex";
    /**
     * Guards the three fields below; every read or write of the player map, the completed set and
     * the next id in this class happens inside a synchronized block on this object.
     */
    private static final Object EBOOK_MEDIA_LOCK = new Object();
    /**
     * An entry lives from ebookMediaPlayerPlay until ebookMediaPlayerStop, or until a failed setup
     * in play removes it; completion or error does not remove it, so stop is the call that
     * releases the native player.
     */
    private static final Map<Integer, MediaPlayer> EBOOK_MEDIA_PLAYERS = new HashMap<>();
    /**
     * Holds ids whose player reported completion or an error; ebookMediaPlayerGetState answers -1
     * for these even though the player is still in the map, and stop clears the mark.
     */
    private static final Set<Integer> EBOOK_MEDIA_COMPLETED = new HashSet<>();
    /**
     * Starts at 1 and only increases, so every id handed out is positive and -1 stays free to mean
     * failure in play and the getters.
     */
    private static int ebookMediaNextId = 1;
    /**
     * Returned by getAPILevel; it is separate from the device SDK level that getAndroidApiLevel
     * reports.
     */
    public static int pridanex_api_version = 22;
    /**
     * Grows by "msg;" on every appendDebugInfo call; nothing in this class clears it.
     */
    public static String debugStr = "";
    /**
     * Holds the script callback between onUserConfirmedPrivacy and tellJsOAIDReady; an empty
     * string means no callback is pending.
     */
    public static String initOAIDInitedCallback = "";

    /**
     * Wraps the call in a truthiness check so an undefined function is skipped in script, for
     * example name "onMedia", id 3, event "completed" gives if(onMedia){onMedia(3,'completed');}.
     * A null or empty name sends nothing, and the statement is run later on the GL thread.
     */
    private static void ebookMediaCallback(String callbackName, int playerId, String event) {
        if (callbackName == null || callbackName.equals("")) {
            return;
        }
        callJsFun("if(" + callbackName + "){" + callbackName + "(" + playerId + ",'" + event + "');}");
    }

    /**
     * Returns the id at once, before the media is loaded. Readiness arrives later as a "prepared"
     * event, and the prepared listener only reports it, so playback begins only when script calls
     * ebookMediaPlayerResume. A null or empty path, or any exception during setup, returns -1.
     */
    public static int ebookMediaPlayerPlay(final String path, final boolean loop, final float volume, final String callbackName) {
        if (path == null || path.equals("")) {
            return -1;
        }
        final MediaPlayer mediaPlayer = new MediaPlayer();
        final int playerId;
        // The id is reserved and the player registered before any setup, so the listeners can
        // capture a final id and the catch block can undo the registration.
        synchronized (EBOOK_MEDIA_LOCK) {
            playerId = ebookMediaNextId;
            ebookMediaNextId = playerId + 1;
            EBOOK_MEDIA_PLAYERS.put(playerId, mediaPlayer);
        }
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // setDataSource takes a local path or a URL string and throws on a bad one; the catch
            // below turns that into -1.
            mediaPlayer.setDataSource(path);
            mediaPlayer.setLooping(loop);
            // The same value goes to both channels; MediaPlayer takes a scalar from 0.0 to 1.0.
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The try only guards sending the event; no start happens here, so the "error"
                    // branch reports a failure in the callback itself.
                    try {
                        AppHelper.ebookMediaCallback(callbackName, playerId, "prepared");
                    } catch (Exception e) {
                        Log.e(AppHelper.appTag, "ebook media start failed: " + e.getMessage());
                        AppHelper.ebookMediaCallback(callbackName, playerId, "error");
                    }
                }
            });
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    AppHelper.ebookMediaCallback(callbackName, playerId, "seeked");
                }
            });
            // The id is marked completed before the event is queued, so a state query made from
            // the script handler already sees -1. With looping on, MediaPlayer does not report
            // completion, so a looping id is never marked.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    synchronized (AppHelper.EBOOK_MEDIA_LOCK) {
                        AppHelper.EBOOK_MEDIA_COMPLETED.add(playerId);
                    }
                    AppHelper.ebookMediaCallback(callbackName, playerId, "completed");
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e(AppHelper.appTag, "ebook media error: id=" + playerId + ", what=" + what + ", extra=" + extra);
                    synchronized (AppHelper.EBOOK_MEDIA_LOCK) {
                        AppHelper.EBOOK_MEDIA_COMPLETED.add(playerId);
                    }
                    AppHelper.ebookMediaCallback(callbackName, playerId, "error");
                    // Returning true tells MediaPlayer the error was handled, so it does not also
                    // call the completion listener; the id was marked above instead.
                    return true;
                }
            });
            // Loading happens asynchronously, so play does not block the calling thread; every
            // later outcome comes through the listeners above.
            mediaPlayer.prepareAsync();
            return playerId;
        } catch (Exception e) {
            // Setup failed after registration, so the id is removed from both collections and
            // never becomes usable, and the native player is released with any release error
            // ignored.
            Log.e(appTag, "ebook media prepare failed: " + e.getMessage());
            synchronized (EBOOK_MEDIA_LOCK) {
                EBOOK_MEDIA_PLAYERS.remove(playerId);
                EBOOK_MEDIA_COMPLETED.remove(playerId);
            }
            try {
                mediaPlayer.release();
            } catch (Exception e2) {
            }
            return -1;
        }
    }

    /**
     * The lock is held during pause() so stop cannot remove this player mid-call; an unknown id
     * does nothing, and an exception from a wrong player state is swallowed.
     */
    public static void ebookMediaPlayerPause(int playerId) {
        synchronized (EBOOK_MEDIA_LOCK) {
            MediaPlayer mediaPlayer = EBOOK_MEDIA_PLAYERS.get(playerId);
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.pause();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * start() both resumes after a pause and begins playback the first time; script should wait
     * for the "prepared" event, because any exception thrown for an unprepared player is swallowed
     * here.
     */
    public static void ebookMediaPlayerResume(int playerId) {
        synchronized (EBOOK_MEDIA_LOCK) {
            MediaPlayer mediaPlayer = EBOOK_MEDIA_PLAYERS.get(playerId);
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.start();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Removes the id from both collections under the lock, then stops and releases outside it;
     * afterwards the getters return -1 and the controls do nothing for this id. stop() and
     * release() sit in separate try blocks, so release still runs when stop throws, for example on
     * a player that never started.
     */
    public static void ebookMediaPlayerStop(int playerId) {
        MediaPlayer mediaPlayer;
        synchronized (EBOOK_MEDIA_LOCK) {
            mediaPlayer = EBOOK_MEDIA_PLAYERS.remove(playerId);
            EBOOK_MEDIA_COMPLETED.remove(playerId);
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
            }
            try {
                mediaPlayer.release();
            } catch (Exception e2) {
            }
        }
    }

    public static void ebookMediaPlayerSetVolume(int playerId, float volume) {
        synchronized (EBOOK_MEDIA_LOCK) {
            MediaPlayer mediaPlayer = EBOOK_MEDIA_PLAYERS.get(playerId);
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.setVolume(volume, volume);
                } catch (Exception e) {
                }
            }
        }
    }

    public static void ebookMediaPlayerSeekTo(int playerId, int positionMs) {
        synchronized (EBOOK_MEDIA_LOCK) {
            MediaPlayer mediaPlayer = EBOOK_MEDIA_PLAYERS.get(playerId);
            if (mediaPlayer != null) {
                try {
                    // Negative positions are clamped, so -500 seeks to 0; the finished seek is
                    // reported as a "seeked" event.
                    mediaPlayer.seekTo(Math.max(0, positionMs));
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns -1 for an unknown or stopped id or when MediaPlayer throws; otherwise the duration
     * in milliseconds.
     */
    public static int ebookMediaPlayerGetDuration(int playerId) {
        synchronized (EBOOK_MEDIA_LOCK) {
            MediaPlayer mediaPlayer = EBOOK_MEDIA_PLAYERS.get(playerId);
            if (mediaPlayer == null) {
                return -1;
            }
            try {
                return mediaPlayer.getDuration();
            } catch (Exception e) {
                return -1;
            }
        }
    }

    /**
     * Same rules as the duration getter: -1 for an unknown id or an exception, otherwise the
     * position in milliseconds.
     */
    public static int ebookMediaPlayerGetCurrentPosition(int playerId) {
        synchronized (EBOOK_MEDIA_LOCK) {
            MediaPlayer mediaPlayer = EBOOK_MEDIA_PLAYERS.get(playerId);
            if (mediaPlayer == null) {
                return -1;
            }
            try {
                return mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                return -1;
            }
        }
    }

    // -1: finished or unknown, 1: playing, 2: paused
    public static int ebookMediaPlayerGetState(int playerId) {
        synchronized (EBOOK_MEDIA_LOCK) {
            // The completed check comes first, so a finished player that is still registered
            // reports -1 rather than 2.
            if (EBOOK_MEDIA_COMPLETED.contains(playerId)) {
                return -1;
            }
            MediaPlayer mediaPlayer = EBOOK_MEDIA_PLAYERS.get(playerId);
            if (mediaPlayer == null) {
                return -1;
            }
            try {
                // isPlaying() is false for a player that is loading, prepared but not started, or
                // paused, so all of those report 2.
                return mediaPlayer.isPlaying() ? 1 : 2;
            } catch (Exception e) {
                return -1;
            }
        }
    }

    /**
     * Returns false when there is no active network or when any step throws, for example if the
     * context is not ready.
     */
    public static boolean isNetAvailable() {
        try {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) Cocos2dxActivity.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // getActiveNetworkInfo() returns null when no network is active, and the null check
            // turns that into false.
            boolean available = activeNetworkInfo != null && activeNetworkInfo.isAvailable();
            Log.v(appTag, "isNetAvalible:" + available);
            return available;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Any exception gives "none", the same answer as having no active network.
     */
    public static String getNetworkType() {
        String type;
        try {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) Cocos2dxActivity.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                // Any other active type is also reported as "wifi". The result is "wifi", "mobile"
                // or "none".
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    type = "wifi";
                } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    type = "mobile";
                } else {
                    type = "wifi";
                }
            } else {
                type = "none";
            }
            return type;
        } catch (Exception unused) {
            return "none";
        }
    }

    /**
     * The type is matched case-insensitively, so "E" and "e" both log as an error, "wt" logs as a
     * failure, and any other value, including "v" or "", logs as verbose. A null type throws
     * NullPointerException.
     */
    public static void log(String type, String tag, String info) {
        if (type.equalsIgnoreCase("e")) {
            Log.e(appTag, info);
        } else if (type.equalsIgnoreCase("w")) {
            Log.w(appTag, info);
        } else if (type.equalsIgnoreCase("d")) {
            Log.d(appTag, info);
        } else if (type.equalsIgnoreCase("i")) {
            Log.i(appTag, info);
        } else if (type.equalsIgnoreCase("wt")) {
            Log.wtf(appTag, info);
        } else {
            Log.v(appTag, info);
        }
    }

    /**
     * Posts to the UI thread and looks the activity up again inside the runnable before handing
     * all four values to AppUpdateHelper.
     */
    public static void updateAppDialog(final String downloadUrl, final String apkName, final String message, final boolean isForce) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUpdateHelper.getInstance(Cocos2dxHelper.getActivity()).updateDialog(downloadUrl, apkName, message, isForce);
            }
        });
    }

    /**
     * Same as updateAppDialog but without a message, calling update instead of updateDialog.
     */
    public static void updateApp(final String downloadUrl, final String apkName, final boolean isForce) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUpdateHelper.getInstance(Cocos2dxHelper.getActivity()).update(downloadUrl, apkName, isForce);
            }
        });
    }

    /**
     * True only when the archive's versionCode is higher than the installed one; equal versions
     * give false. An unreadable archive or a failed lookup also gives false.
     */
    public static boolean isNeedInstall(final String apkPath) {
        Context context = Cocos2dxActivity.getContext();
        // getPackageArchiveInfo returns null for a missing file or one that is not a readable
        // package, which leads to false below.
        PackageInfo packageArchiveInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (packageArchiveInfo == null) {
            Log.d(appTag, "\u65e0\u6cd5\u4ece\u8be5\u8def\u5f84\u83b7\u5f97\u5305\u4fe1\u606f:" + apkPath);
            return false;
        }
        int archiveVersionCode = packageArchiveInfo.versionCode;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int installedVersionCode = packageInfo.versionCode;
            // For example, installed 21 and archive 22 give true, while installed 22 and archive
            // 21 give false.
            return installedVersionCode < archiveVersionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Does nothing when the file is missing. On API 24+ the archive is shared through a
     * FileProvider content URI, because file URIs may not be handed to other apps there. If the
     * install-packages permission is missing, nothing is installed: after 500 ms, if the app is
     * still in the foreground, the unknown-sources screen (API 26+) or the app settings open, and
     * the caller must call again after the user grants it.
     */
    public static void installApk(final String apkPath) {
        // Captured before posting so the package lookup inside the runnable uses this activity.
        final Activity activity = Cocos2dxHelper.getActivity();
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String packageName;
                Uri uri;
                Context context = Cocos2dxActivity.getContext();
                File file = new File(apkPath);
                if (!file.exists()) {
                    Log.d(AppHelper.appTag, "\u6ca1\u6709\u627e\u5230\u8fd9\u4e2aAPK\uff0c\u65e0\u6cd5\u5b89\u88c5:" + apkPath);
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // FLAG_ACTIVITY_NEW_TASK lets the installer start from a plain Context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= 24) {
                    try {
                        // The app's own package name builds both the provider authority and the
                        // settings URI; a failed lookup leaves "", which gives the authority
                        // ".fileProvider".
                        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                        packageName = packageInfo.packageName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        packageName = "";
                    }
                    final String pkgName = packageName;
                    String[] permissions = {Manifest.permission.REQUEST_INSTALL_PACKAGES};
                    final boolean lacksPermissions = PermissionsUtils.lacksPermissions(Cocos2dxHelper.getActivity(), permissions);
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // The task runs on the Timer's thread after the delay; the settings
                            // screen opens only if the activity still reports itself in the
                            // foreground.
                            if (CocosBaseActivity.isForeground) {
                                if (Build.VERSION.SDK_INT >= 26) {
                                    Uri packageUri = Uri.parse("package:" + pkgName);
                                    Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                                    // The user's return is delivered to the activity's
                                    // onActivityResult under this request code.
                                    Cocos2dxHelper.getActivity().startActivityForResult(settingsIntent, 10086);
                                    return;
                                }
                                PermissionsUtils.startAppSettings(Cocos2dxHelper.getActivity());
                            }
                        }
                    };
                    if (lacksPermissions) {
                        // Returns without installing; the Timer created here fires once after 500
                        // ms.
                        new Timer().schedule(timerTask, 500L);
                        return;
                    } else {
                        // The authority must equal the provider authority declared in the
                        // manifest, or getUriForFile throws IllegalArgumentException.
                        uri = FileProvider.getUriForFile(context, pkgName + ".fileProvider", file);
                        // The installer needs this grant to read the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                } else {
                    // Below API 24 a plain file URI is accepted by the installer.
                    uri = Uri.parse("file://" + apkPath);
                }
                intent.setData(uri);
                // setDataAndType replaces the data set just above and adds the package-archive
                // MIME type so the system installer handles the intent.
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                context.startActivity(intent);
            }
        });
    }

    /**
     * Adds a leading "/" when missing, so "pridanex" becomes "<external>/pridanex", and creates the
     * directories. Falls back to internal files when external storage is not mounted.
     */
    public static String getAppRootDir(String dirName) {
        String path;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            if (dirName.indexOf("/") != 0) {
                dirName = "/" + dirName;
            }
            path = externalStorageDirectory.getPath() + dirName;
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            // The path is taken back from File, which drops a trailing separator, so "pridanex/"
            // and "pridanex" give the same directory.
            path = file.getPath();
        } else {
            // The fallback ignores dirName and returns the internal files directory itself.
            path = Cocos2dxActivity.getContext().getFilesDir().getPath();
        }
        return path;
    }

    /**
     * true picks the app-specific external cache and false the internal one; both belong to the
     * app and are removed with it.
     */
    public static String getCacheDir(boolean external) {
        Context context = Cocos2dxActivity.getContext();
        Log.d("[Profile]", "getCacheDir external: " + external + " externalDir: " + context.getExternalCacheDir() + " innerDir: " + context.getCacheDir());
        if (external) {
            return context.getExternalCacheDir().getPath();
        }
        return context.getCacheDir().getPath();
    }

    /**
     * Gives a new random UUID on every call; unlike _getDevUUID nothing is stored.
     */
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * imgPath names a file inside the app's assets, not on the filesystem. The decoded bitmap is
     * inserted into the image MediaStore with fileName as its title and an empty description. true
     * means nothing threw; a missing asset or any failure gives false.
     */
    public static boolean saveImageToAlbum(String imgPath, String fileName) {
        Context context = Cocos2dxActivity.getContext();
        ContentResolver contentResolver = context.getContentResolver();
        try (InputStream in = context.getAssets().open(imgPath)) {
            MediaStore.Images.Media.insertImage(contentResolver, BitmapFactory.decodeStream(in), fileName, "");
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Starts the given component as a launcher entry in a new task. false comes back when the
     * context is not an Activity or the component cannot be started, since both exceptions are
     * caught.
     */
    public static boolean openIntent(String packageName, String activityName) {
        Intent intent = new Intent();
        try {
            ComponentName componentName = new ComponentName(packageName, activityName);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(componentName);
            ((Activity) Cocos2dxActivity.getContext()).startActivityForResult(intent, 0);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Exits the process with System.exit(0) unless the activity asks for a custom exit, in which
     * case doExit() decides. Any exception, such as the activity not being a CocosBaseActivity,
     * also leads to System.exit(0).
     */
    public static void exitApp() {
        try {
            CocosBaseActivity cocosBaseActivity = (CocosBaseActivity) Cocos2dxHelper.getActivity();
            if (!cocosBaseActivity.isCustomExit()) {
                System.exit(0);
            } else {
                cocosBaseActivity.doExit();
            }
        } catch (Exception unused) {
            System.exit(0);
        }
    }

    public static int getAPILevel() {
        return pridanex_api_version;
    }

    /**
     * Returns one of three fixed labels or "", and "" for a null operator code as well.
     */
    public static String getSimOperator() {
        String simOperator = ((TelephonyManager) Cocos2dxHelper.getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        String operatorType = "";
        if (simOperator == null) {
            return "";
        }
        // Three codes map to the label in the else branch, and one code each maps to the two
        // labels above; any other code leaves "".
        if (!simOperator.equals("46000") && !simOperator.equals("46002") && !simOperator.equals("46007")) {
            if (simOperator.equals("46001")) {
                operatorType = "china_unicom";
            } else if (simOperator.equals("46003")) {
                operatorType = "china_telecom";
            }
        } else {
            operatorType = "china_mobile";
        }
        Log.v("pridanex", "\u8fd0\u8425\u5546\u662f:" + simOperator + "  /operatorType: " + operatorType);
        return operatorType;
    }

    /**
     * Sends an alias and tags to the push service and reports the result to window.onPushCallBack
     * on the GL thread.
     */
    public static void setPushAliasAndTags(String alias, String tagList) {
        final CocosBaseActivity cocosBaseActivity = (CocosBaseActivity) Cocos2dxHelper.getActivity();
        Set<String> tagSet = new HashSet<>();
        // Tags are split on commas without trimming, so "a, b" gives "a" and " b"; duplicates
        // collapse in the set, and a null or empty list sends an empty set.
        if (tagList != null && !tagList.equals("")) {
            String[] tagNames = tagList.split(",");
            for (int i = 0; i < tagNames.length; i++) {
                tagSet.add(tagNames[i]);
            }
        }
        // An empty alias is sent as null rather than "", and a null alias stays null.
        JPushInterface.setAliasAndTags(cocosBaseActivity, !"".equals(alias) ? alias : null, tagSet, new TagAliasCallback() {
            @Override
            public void gotResult(final int rescode, final String resultAlias, final Set<String> tags) {
                Log.v("pridanex", "gotResult rescode:" + rescode);
                Log.v("pridanex", String.valueOf(resultAlias));
                cocosBaseActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // Set.toString() gives "[a, b]" and stripping the brackets leaves "a, b";
                        // the order comes from the set and is not fixed.
                        String tagsStr = tags.toString().replace("[", "").replace("]", "");
                        // For code 0, alias "u1" and tags "a, b" this gives
                        // {"type":"setAliasAndTags","code":0,"alias":"u1","tags":"a, b"}.
                        String json = "{\"type\":\"setAliasAndTags\",\"code\":" + rescode + ",\"alias\":\"" + resultAlias + "\",\"tags\":\"" + tagsStr + "\"}";
                        Log.v("pridanex", json);
                        // NO_WRAP Base64 yields one line with no quotes, so alias
                        // and tag text cannot break the single-quoted JS argument.
                        Cocos2dxJavascriptJavaBridge.evalString("if(window.onPushCallBack!=null){window.onPushCallBack(" + ("'" + new String(Base64.encode(json.getBytes(), Base64.NO_WRAP)) + "'") + ")}");
                    }
                });
            }
        });
    }

    /**
     * MODE_PRIVATE replaces the file's contents.
     */
    public static void writeFileData(Context context, String fileName, String message) {
        try {
            // The file lives in the app's internal files directory; a name containing a path
            // separator makes openFileOutput throw, which the catch only prints.
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // getBytes() uses the platform default charset, UTF-8 on Android, which matches the
            // UTF-8 decoding in readFileData.
            out.write(message.getBytes());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when the file is missing or any read step throws.
     */
    public static String readFileData(Context context, String fileName) {
        String result = "";
        try {
            FileInputStream in = context.openFileInput(fileName);
            // For a local file, available() is the remaining length, so one buffer and one read
            // cover the whole file.
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            // Decodes the bytes as UTF-8, the counterpart of writeFileData.
            String content = EncodingUtils.getString(bytes, "UTF-8");
            in.close();
            result = content;
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Shows the toast on the UI thread; isLong picks LENGTH_LONG over LENGTH_SHORT.
     */
    public static void toast(final String msg, final boolean isLong) {
        final Activity activity = Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows a two-button alert on the UI thread and reports the choice to a script function by
     * name. For example, callbackName "onDlg" and callbackId "7" give if(onDlg){onDlg("7",true)}
     * on confirm and the same call with false on cancel.
     */
    public static void showDialog(final String title, final String msg, final String confirmLabel, final String cancelLabel, final String callbackName, final String callbackId) {
        final Activity activity = Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                builder.setMessage(msg);
                builder.setTitle(title);
                // The dialog cannot be closed with back or an outside tap, so one of the buttons
                // must be pressed and a result is always sent.
                builder.setCancelable(false);
                builder.setPositiveButton(confirmLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        AppHelper.callJsFun("if(" + callbackName + "){" + callbackName + "(\"" + callbackId + "\",true)}");
                    }
                });
                // An empty cancel label shows only the confirm button, so only true can be
                // reported.
                if (!cancelLabel.equals("")) {
                    builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            AppHelper.callJsFun("if(" + callbackName + "){" + callbackName + "(\"" + callbackId + "\",false)}");
                        }
                    });
                }
                builder.create().show();
            }
        });
    }

    /**
     * Gives the same answer as isShareAvailable; both ask the share kit whether it is available.
     */
    public static boolean isWXAppInstalled() {
        return ShareKit.getInstance().isAvailable();
    }

    public static boolean isShareAvailable() {
        return ShareKit.getInstance().isAvailable();
    }

    /**
     * Picks one kind of share in order of priority: a non-empty url shares a web page with title,
     * text and image, otherwise a non-empty image shares that image, otherwise the text is shared;
     * isTimeline is passed through in each case.
     */
    public static void share(final String url, final String title, final String text, final String imgPathOrUrl, final boolean isTimeline, final String snsType) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (url != null && !url.equals("")) {
                    ShareKit.getInstance().sendWebToWeixin(url, title, text, imgPathOrUrl, isTimeline);
                } else if (imgPathOrUrl != null && !imgPathOrUrl.equals("")) {
                    ShareKit.getInstance().sendImgToWeixin(imgPathOrUrl, isTimeline);
                } else {
                    ShareKit.getInstance().sendTextToWeixin(text, isTimeline);
                }
            }
        });
    }

    /**
     * Hands the saved photo's path and name to the share kit on the UI thread.
     */
    public static void sharePhoto(final String photoSavePath, final String photoSaveName, final String maskImgPathOrUrl, final boolean isTimeline, final String snsType) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShareKit.getInstance().sendPhotoToWeixin(photoSavePath, photoSaveName, isTimeline);
            }
        });
    }

    public static void shareImage(final String imagePath, final boolean isTimeline, final String snsType) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShareKit.getInstance().sendImgToWeixin(imagePath, isTimeline);
            }
        });
    }

    /**
     * Reports a share result to window.onShareCallback on the GL thread, for example snsType "sys"
     * and true give window.onShareCallback('sys',true).
     */
    public static void onShareResult(final String snsType, final boolean isSucceeded) {
        ((CocosBaseActivity) Cocos2dxHelper.getActivity()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("if(window.onShareCallback!=null){window.onShareCallback('" + snsType + "'," + isSucceeded + ")}");
            }
        });
    }

    /**
     * Calls the share kit directly on the caller's thread, unlike the share methods, which post to
     * the UI thread.
     */
    public static boolean launchMiniProgram(final String appName, final String path, final String type) {
        return ShareKit.getInstance().launchMiniProgram(appName, path, type);
    }

    /**
     * NameNotFoundException from the lookup is caught, so a missing package gives false; on newer
     * Android the target must also be visible to this app through the manifest's package queries,
     * or it reads as not installed.
     */
    public static boolean checkAppInstalled(String packageName) {
        CocosBaseActivity cocosBaseActivity = (CocosBaseActivity) Cocos2dxHelper.getActivity();
        try {
            return cocosBaseActivity.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Queues a script statement for the GL thread, where the JavaScript engine runs, and returns
     * without waiting. msg is run as code, so callers pass complete statements; an evaluation
     * failure is only logged.
     */
    public static void callJsFun(final String msg) {
        ((CocosBaseActivity) Cocos2dxHelper.getActivity()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(msg);
                } catch (Exception e) {
                    Log.e(AppHelper.appTag, "callJsFun evalString failed: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The GL view is changed on the UI thread; the activity is captured before posting.
     */
    public static void setMultipleTouchEnabled(final boolean multipleTouchEnabled) {
        final CocosBaseActivity cocosBaseActivity = (CocosBaseActivity) Cocos2dxHelper.getActivity();
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cocosBaseActivity.getGLSurfaceView().setMultipleTouchEnabled(multipleTouchEnabled);
            }
        });
    }

    /**
     * Reads a JSON configuration such as {"CHANNEL":"c","WX_APP_ID":"x","JPUSH_APP_ID":"y"}. The
     * storage kit is initialized first in every case, and invalid JSON throws from parseObject to
     * the caller. A failure while initializing either service below is only logged.
     */
    public static void initPluginSettings(final String configStr) {
        CosKit.getInstance().init_environment();
        final CocosBaseActivity cocosBaseActivity = (CocosBaseActivity) Cocos2dxHelper.getActivity();
        JSONObject config = JSON.parseObject(configStr);
        String channel = config.getString("CHANNEL");
        // The share kit is initialized whenever the key is present, even with an empty value.
        if (config.containsKey("WX_APP_ID")) {
            String wxAppId = config.getString("WX_APP_ID");
            try {
                ShareKit.getInstance().init(wxAppId);
            } catch (Exception e) {
                Log.d(appTag, e.toString());
            }
        }
        // Push starts only for a present, non-empty id, using CHANNEL, which is null when that key
        // is absent.
        if (config.containsKey("JPUSH_APP_ID") && !config.getString("JPUSH_APP_ID").equals("")) {
            String jpushAppId = config.getString("JPUSH_APP_ID");
            try {
                cocosBaseActivity.initJPush(jpushAppId, channel);
            } catch (Exception e2) {
                Log.d(appTag, e2.toString());
            }
        }
    }

    /**
     * Starts a fresh task on the launcher component, then ends the process at once, so the new
     * task starts in a new process.
     */
    public static void restartApp() {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = Cocos2dxActivity.getContext();
                context.startActivity(Intent.makeRestartActivityTask(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent()));
                Runtime.getRuntime().exit(0);
            }
        });
    }

    /**
     * Speaks on the UI thread through the TTSTool singleton.
     */
    public static void TTS_speak(final String text) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TTSTool.getInstance().speak(text);
            }
        });
    }

    /**
     * Initializes TTSTool on the UI thread with the given language and locale strings.
     */
    public static void TTS_init(final String language, final String local) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TTSTool.getInstance().init(language, local);
            }
        });
    }

    /**
     * Reads the status on the caller's thread without posting; the meaning of the values is
     * defined by TTSTool.
     */
    public static int TTS_getStatus() {
        return TTSTool.getInstance().getTTSStatus();
    }

    /**
     * Reads build.prop under the system root and returns "model(version)". Any read failure,
     * including a missing file or denied access, gives "unknown". The keys are tried in order and
     * the first value with a version-like match wins; otherwise the release property is used, and
     * a null property prints as "null".
     */
    public static String getDeviceVersion() {
        String[] keys = {"ro.build.version.incremental", "ro.build.version.emui", "ro.vivo.os.version", "ro.build.version.opporom", "ro.build.sense.version", "ro.rom.version", "ro.build.display.id", "ro.modversion"};
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
            properties.load(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "unknown";
        } catch (IOException e2) {
            e2.printStackTrace();
            return "unknown";
        }
        // The leading .* is greedy, so only the last character before the first dot survives: "V
        // 9.1.0" yields "9.1.0" but "V 10.2.3" yields "0.2.3", and "V 9.1.12" yields "9.1.1"
        // because the last part takes one digit.
        Pattern versionPattern = Pattern.compile(".*[^\\.](\\d+\\.\\d+\\.\\d).*");
        for (int i = 0; i < keys.length; i++) {
            String property = properties.getProperty(keys[i]);
            if (property != null) {
                Matcher matcher = versionPattern.matcher(property);
                if (matcher.find()) {
                    return properties.getProperty("ro.product.model") + "(" + matcher.group(1) + ")";
                }
            }
        }
        return properties.getProperty("ro.product.model") + "(" + properties.getProperty("ro.build.version.release") + ")";
    }

    /**
     * Builds a JSON string of build fields and memory state. The "" + prefix turns a null field
     * into the text "null".
     */
    public static String getDeviceInfo() {
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put("product", "" + Build.PRODUCT);
        deviceInfo.put("cpu_abi", "" + Build.CPU_ABI);
        // Always the fixed string "1", not the app's version.
        deviceInfo.put("version_code", "1");
        deviceInfo.put("model", "" + Build.MODEL);
        deviceInfo.put("SDK", "" + Build.VERSION.SDK_INT);
        deviceInfo.put("version_release", "" + Build.VERSION.RELEASE);
        deviceInfo.put("device", "" + Build.DEVICE);
        deviceInfo.put("display", "" + Build.DISPLAY);
        deviceInfo.put("brand", "" + Build.BRAND);
        deviceInfo.put("fingerprint", "" + Build.FINGERPRINT);
        // Build.ID is the build label, not a per-device identifier.
        deviceInfo.put("device_id", "" + Build.ID);
        deviceInfo.put("manufacturer", "" + Build.MANUFACTURER);
        // Build.USER holds the build user name.
        deviceInfo.put("device_name", "" + Build.USER);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) Cocos2dxActivity.getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        // totalMem and availMem are byte counts stored as numbers, and low_mem is a boolean.
        deviceInfo.put("total_mem", memoryInfo.totalMem);
        deviceInfo.put("avail_mem", memoryInfo.availMem);
        deviceInfo.put("low_mem", memoryInfo.lowMemory);
        return deviceInfo.toString();
    }

    /**
     * Delegates to the activity; the clean flag is passed through unchanged.
     */
    public static String getIntentExtras(final boolean clean) {
        return ((CocosBaseActivity) Cocos2dxHelper.getActivity()).getIntentExtras(clean);
    }

    /**
     * Returns the OAID when it is non-empty, otherwise a UUID stored in the app preferences.
     */
    public static String getDeviceId() {
        String oaid = OAIDHelper.getInstance().getOAID();
        if (!oaid.equals("")) {
            return oaid;
        }
        return _getDevUUID();
    }

    /**
     * The UUID is kept in the "pridanex" preferences under "udid_uuid", so it stays stable across
     * launches until app data is cleared. commit() writes synchronously, so the value is on disk
     * before it is returned.
     */
    private static String _getDevUUID() {
        // Uses the activity's "pridanex" private preferences, the same file every call, so the
        // stored id is shared across launches.
        SharedPreferences sharedPreferences = ((CocosBaseActivity) Cocos2dxHelper.getActivity()).getSharedPreferences("pridanex", Context.MODE_PRIVATE);
        String uuid = sharedPreferences != null ? sharedPreferences.getString("udid_uuid", "") : "";
        if (uuid == null || uuid.equals("")) {
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("udid_uuid", uuid);
            editor.commit();
        }
        Log.d(appTag, "getDevUUID : " + uuid);
        return uuid;
    }

    /**
     * Copies an asset path to newPath, recursing into directories. A non-empty listing is taken as
     * a directory; an empty one is treated as a file, so an empty asset directory fails at open()
     * and is only printed. Each level catches its own exceptions, so one failed file does not stop
     * its siblings, for example "www" with "a.js" and "img" copies a.js and then recurses into
     * www/img.
     */
    public static void copyFilesFromAssets(String oldPath, String newPath) {
        try {
            CocosBaseActivity cocosBaseActivity = (CocosBaseActivity) Cocos2dxHelper.getActivity();
            String[] names = cocosBaseActivity.getAssets().list(oldPath);
            if (names.length > 0) {
                // mkdirs creates the whole destination chain before any child is copied into it.
                new File(newPath).mkdirs();
                for (String name : names) {
                    copyFilesFromAssets(oldPath + "/" + name, newPath + "/" + name);
                }
                return;
            }
            InputStream in = cocosBaseActivity.getAssets().open(oldPath);
            FileOutputStream fileOutputStream = new FileOutputStream(new File(newPath));
            // Copies in 1 KB chunks, writing only the bytes each read returned.
            byte[] buffer = new byte[1024];
            while (true) {
                int read = in.read(buffer);
                if (read != -1) {
                    fileOutputStream.write(buffer, 0, read);
                } else {
                    fileOutputStream.flush();
                    in.close();
                    fileOutputStream.close();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies one asset file and returns true once all bytes are written. The destination's parent
     * directory must already exist, since FileOutputStream does not create it. Any exception gives
     * false.
     */
    public static boolean copyFileFromAssets(String oldPath, String newPath) {
        try (InputStream in = ((CocosBaseActivity) Cocos2dxHelper.getActivity()).getAssets().open(oldPath);
             FileOutputStream fileOutputStream = new FileOutputStream(new File(newPath))) {
            byte[] buffer = new byte[1024];
            while (true) {
                int read = in.read(buffer);
                if (read != -1) {
                    fileOutputStream.write(buffer, 0, read);
                } else {
                    fileOutputStream.flush();
                    in.close();
                    fileOutputStream.close();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Takes a comma-separated list without trimming, such as
     * "android.permission.CAMERA,android.permission.RECORD_AUDIO". Below API 23 permissions are
     * granted at install, so the answer is false.
     */
    public static boolean lacksPermissions(final String permissions) {
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        final String[] split = permissions.split(",");
        return PermissionsUtils.lacksPermissions((CocosBaseActivity) Cocos2dxHelper.getActivity(), split);
    }

    /**
     * Does nothing below API 23. Otherwise asks for the permissions, and 500 ms later opens the
     * app settings if the activity still reports itself in the foreground.
     */
    public static void checkPermissions(final String permissions) {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        final String[] split = permissions.split(",");
        final CocosBaseActivity cocosBaseActivity = (CocosBaseActivity) Cocos2dxHelper.getActivity();
        PermissionsUtils.checkPermissions(cocosBaseActivity, split);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (CocosBaseActivity.isForeground) {
                    PermissionsUtils.startAppSettings(cocosBaseActivity);
                }
            }
        };
        new Timer().schedule(timerTask, 500L);
    }

    public static boolean isAppPaused() {
        return !CocosBaseActivity.isForeground;
    }

    public static void startAppSettings() {
        PermissionsUtils.startAppSettings((CocosBaseActivity) Cocos2dxHelper.getActivity());
    }

    /**
     * Decodes base64 image bytes and writes them to absPath as PNG or JPEG. quality is parsed
     * before the try, so a non-numeric value throws NumberFormatException to the caller, and
     * undecodable image data gives false.
     */
    public static boolean saveBase64StrToImg(final String base64Str, final String absPath, final String quality) {
        byte[] bytes = Base64.decode(base64Str, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int qualityValue = Integer.parseInt(quality);
        if (bitmap == null) {
            return false;
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Any ".png" after the first character selects PNG, so "/a/b.png" is PNG; otherwise
            // JPEG. PNG is lossless and ignores the quality value.
            if (absPath.indexOf(".png") > 0) {
                bitmap.compress(Bitmap.CompressFormat.PNG, qualityValue, byteArrayOutputStream);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, qualityValue, byteArrayOutputStream);
            }
            // The bitmap is no longer needed once compressed, since the bytes now sit in memory.
            bitmap.recycle();
            File file = new File(absPath);
            if (!file.exists()) {
                file.createNewFile();
            }
            // FileOutputStream truncates the file, so an existing image at absPath is replaced.
            DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(file));
            byteArrayOutputStream.writeTo(dataOutputStream);
            byteArrayOutputStream.close();
            dataOutputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns "" for a missing file. The buffer is sized by available(), and only the bytes
     * actually read are encoded. DEFAULT inserts line breaks every 76 characters.
     */
    public static String getBase64StrFromFile(final String filePath) {
        File file = new File(filePath);
        String result = "";
        if (!file.exists()) {
            return "";
        }
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            byte[] bytes = new byte[inputStream.available()];
            // The read count bounds the encoded bytes; for an empty file available() is 0, reading
            // into a zero-length array returns 0, and the result is "".
            result = Base64.encodeToString(bytes, 0, inputStream.read(bytes), Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                    // A failing close discards the encoded text and returns "".
                    return "";
                }
            }
        }
        return result;
    }

    /**
     * A directory is deleted on a new thread and true comes back at once, before deletion
     * finishes. Any other path is deleted synchronously, and a missing path does nothing but still
     * gives true. false only comes from an exception.
     */
    public static boolean removeDirectoryInBackground(final String directory) {
        try {
            if (new File(directory).isDirectory()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d("[AppHelper]", "delete directory start: " + directory);
                            AppHelper.recursionDeleteFile(new File(directory));
                            Log.d("[AppHelper]", "delete directory complete: " + directory);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("[AppHelper]", "new Thread delete file failed " + e.toString());
                        }
                    }
                }).start();
                return true;
            }
            // This path covers a plain file or a path that does not exist.
            try {
                recursionDeleteFile(new File(directory));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            Log.d("[AppHelper]", "new Thread delete file failed " + e2.toString());
            return false;
        }
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete only removes empty
     * directories. A path that is neither a file nor a directory, such as a missing one, is left
     * alone.
     */
    public static void recursionDeleteFile(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null && listFiles.length != 0) {
                for (File child : listFiles) {
                    recursionDeleteFile(child);
                }
                file.delete();
                return;
            }
            file.delete();
        }
    }

    /**
     * Resends the whole accumulated string on every call, so window.debug_str always holds every
     * message so far; for example "a" then "b" gives "a;b;".
     */
    public static void appendDebugInfo(final String msg) {
        debugStr += msg + ";";
        callJsFun("window.debug_str='" + debugStr + "';");
    }

    /**
     * Returns "" for a null context. Below API 23 it asks the Wi-Fi service; at exactly 23 it
     * tries the interface list, then the sysfs files; above 23 the interface list, then the Wi-Fi
     * service. Each step is recorded through appendDebugInfo, and the result may be null when
     * every source fails.
     */
    public static String getMac(Context context) {
        String mac;
        if (context == null) {
            appendDebugInfo("no context");
            return "";
        }
        appendDebugInfo("has context");
        if (Build.VERSION.SDK_INT < 23) {
            appendDebugInfo(" Build.VERSION.SDK_INT   < Build.VERSION_CODES.M");
            mac = getMacBySystemInterface(context);
        } else if (Build.VERSION.SDK_INT == 23) {
            appendDebugInfo(" Build.VERSION.SDK_INT   == Build.VERSION_CODES.M");
            mac = getMacByJavaAPI();
            if (TextUtils.isEmpty(mac)) {
                appendDebugInfo(" result is empty, get mac from shell");
                mac = getMacShell();
            }
        } else {
            appendDebugInfo(" Build.VERSION.SDK_INT   > Build.VERSION_CODES.M");
            mac = getMacByJavaAPI();
            if (TextUtils.isEmpty(mac)) {
                appendDebugInfo(" result is empty, get mac from getMacBySystemInterface");
                mac = getMacBySystemInterface(context);
            }
        }
        appendDebugInfo("return mac:" + mac);
        return mac;
    }

    /**
     * The Wi-Fi service is taken from the application context; "" comes back only when the service
     * is null.
     */
    private static String getMacBySystemInterface(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            return wifiManager.getConnectionInfo().getMacAddress();
        }
        return "";
    }

    /**
     * Returns the address of the first interface named wlan0 or eth0, whichever is listed first,
     * or null. If that interface has no hardware address it returns null without trying the other,
     * and any exception also gives null.
     */
    public static String getMacByJavaAPI() {
        appendDebugInfo("getMacByJavaAPI---1");
        try {
            appendDebugInfo("getMacByJavaAPI---2");
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                appendDebugInfo("getMacByJavaAPI---4");
                if ("wlan0".equals(networkInterface.getName()) || "eth0".equals(networkInterface.getName())) {
                    byte[] hardwareAddress = networkInterface.getHardwareAddress();
                    if (hardwareAddress != null && hardwareAddress.length != 0) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < hardwareAddress.length; i++) {
                            // %02X writes each byte as two uppercase hex digits, a negative byte
                            // such as -1 as "FF"; the trailing colon is removed afterwards, so
                            // 0x0A, 0x1B gives "0A:1B", lowercased to "0a:1b".
                            sb.append(String.format("%02X:", hardwareAddress[i]));
                        }
                        if (sb.length() > 0) {
                            sb.deleteCharAt(sb.length() - 1);
                        }
                        appendDebugInfo("getMacByJavaAPI---5");
                        return sb.toString().toLowerCase(Locale.getDefault());
                    }
                    appendDebugInfo("getMacByJavaAPI---6");
                    return null;
                }
            }
            appendDebugInfo("getMacByJavaAPI---3");
            return null;
        } catch (Exception unused) {
            appendDebugInfo("getMacByJavaAPI---7");
            return null;
        }
    }

    /**
     * Tries each path in order and returns the first non-null line, or null when none gives one. A
     * failure on one path is recorded and the next is tried. The line is returned as read, without
     * the case change getMacByJavaAPI applies.
     */
    public static String getMacShell() {
        appendDebugInfo("getMacShell---1");
        try {
            String[] paths = {"/sys/class/net/wlan0/address", "/sys/class/net/eth0/address", "/sys/devices/virtual/net/wlan0/address"};
            appendDebugInfo("getMacShell---2");
            for (int i = 0; i < paths.length; i++) {
                try {
                    String mac = reaMac(paths[i]);
                    if (mac != null) {
                        appendDebugInfo("getMacShell---3");
                        return mac;
                    }
                } catch (Exception e) {
                    appendDebugInfo("getMacShell---4 e:" + e.toString());
                }
            }
        } catch (Exception e2) {
            appendDebugInfo("getMacShell---5 e:" + e2.toString());
        }
        appendDebugInfo("getMacShell---6");
        return null;
    }

    /**
     * Returns the file's first line, or null when the file cannot be opened or is empty, because
     * readLine returns null at end of file.
     */
    private static String reaMac(String filePath) {
        appendDebugInfo("reaMac---1");
        String line = null;
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            appendDebugInfo("reaMac---2");
            fileReader = new FileReader(filePath);
            bufferedReader = new BufferedReader(new FileReader(filePath), 1024);
            line = bufferedReader.readLine();
        } catch (Exception e) {
            appendDebugInfo("reaMac---3:" + e.toString());
        } finally {
            if (fileReader != null) {
                appendDebugInfo("reaMac---4");
                try {
                    fileReader.close();
                } catch (Exception e2) {
                    appendDebugInfo("reaMac---5:" + e2.toString());
                }
            }
            if (bufferedReader != null) {
                try {
                    appendDebugInfo("reaMac---7");
                    bufferedReader.close();
                } catch (Exception e3) {
                    appendDebugInfo("reaMac---8:" + e3.toString());
                }
            }
        }
        appendDebugInfo("reaMac---9:" + line);
        return line;
    }

    /**
     * Strips the "com.pridanex." prefix, which is 11 characters; "com.pridanex.abc" gives "abc". Names
     * of 11 characters or fewer give "".
     */
    public static String getAppName() {
        String packageName;
        String appName = "";
        Activity activity = Cocos2dxHelper.getActivity();
        try {
            // The app's own package is looked up; a failed lookup leaves "", which gives an empty
            // app name.
            packageName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageName = "";
        }
        // replace removes the prefix wherever it occurs, and a longer name without it comes back
        // unchanged, so "org.example.app" stays "org.example.app".
        if (packageName.length() > 11) {
            appName = packageName.replace("com.pridanex.", "");
        }
        Log.d("cocos2dx", "AppName:" + appName);
        return appName;
    }

    /**
     * Returns "" when no activity is current.
     */
    public static String getPackageName() {
        Activity activity = Cocos2dxHelper.getActivity();
        if (activity != null) {
            return activity.getPackageName();
        }
        return "";
    }

    /**
     * Checks that the source exists, is a regular file and is readable, in that order, each
     * failure logged with false. The destination is truncated or created, and its parent directory
     * must already exist. Any exception during the copy gives false.
     */
    public static boolean copyFile(String oldPath$Name, String newPath$Name) {
        try {
            File file = new File(oldPath$Name);
            if (!file.exists()) {
                Log.e("--Method--", "copyFile:  oldFile not exist.");
                return false;
            } else if (!file.isFile()) {
                Log.e("--Method--", "copyFile:  oldFile not file.");
                return false;
            } else if (!file.canRead()) {
                Log.e("--Method--", "copyFile:  oldFile cannot read.");
                return false;
            } else {
                try (FileInputStream fileInputStream = new FileInputStream(oldPath$Name);
                     FileOutputStream fileOutputStream = new FileOutputStream(newPath$Name)) {
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int read = fileInputStream.read(buffer);
                        if (-1 == read) {
                            fileInputStream.close();
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            return true;
                        }
                        fileOutputStream.write(buffer, 0, read);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates newPath if needed and copies each entry of oldPath, recursing into subdirectories. A
     * missing or non-directory oldPath makes list() return null, the loop throws, and the method
     * returns false.
     */
    public static boolean copyFolder(String oldPath, String newPath) {
        try {
            File file = new File(newPath);
            if (!file.exists() && !file.mkdirs()) {
                Log.e("--Method--", "copyFolder: cannot create directory.");
                return false;
            }
            for (String name : new File(oldPath).list()) {
                // With or without a trailing separator on oldPath, the child is the same, so "/a/"
                // and "/a" both give "/a/x".
                File oldFile = oldPath.endsWith(File.separator) ? new File(oldPath + name) : new File(oldPath + File.separator + name);
                if (oldFile.isDirectory()) {
                    // Subfolder paths are joined with "/"; File collapses a doubled slash such as
                    // "/a//sub".
                    copyFolder(oldPath + "/" + name, newPath + "/" + name);
                } else if (!oldFile.exists()) {
                    Log.e("--Method--", "copyFolder:  oldFile not exist.");
                    return false;
                } else if (!oldFile.isFile()) {
                    Log.e("--Method--", "copyFolder:  oldFile not file.");
                    return false;
                } else if (!oldFile.canRead()) {
                    Log.e("--Method--", "copyFolder:  oldFile cannot read.");
                    return false;
                } else {
                    // Each file goes to newPath/<name>, and an existing file there is overwritten.
                    try (FileInputStream fileInputStream = new FileInputStream(oldFile);
                         FileOutputStream fileOutputStream = new FileOutputStream(newPath + "/" + oldFile.getName())) {
                        byte[] buffer = new byte[1024];
                        while (true) {
                            int read = fileInputStream.read(buffer);
                            if (-1 == read) {
                                break;
                            }
                            fileOutputStream.write(buffer, 0, read);
                        }
                        fileInputStream.close();
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens DebuggerActivity from the UI thread.
     */
    public static void openDebuggerSettings() {
        final Activity activity = Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, DebuggerActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Only paths that contain the package name are saved; any other path returns true with nothing
     * written. The package name goes into a regex, so its dots match any character. An empty
     * dstFileName falls back to the last path segment. For example, relativeDir "pridanex" gives the
     * relative path "Pictures/pridanex" on API 29+, and "<external>/Pictures/pridanex/<fileName>"
     * before that.
     */
    public static boolean saveImgToAlbum(String filePath, String dstFileName, String relativeDir) {
        String[] pathSegments = filePath.split("/");
        Activity activity = Cocos2dxHelper.getActivity();
        if (!filePath.matches(".*." + activity.getPackageName() + ".*")) {
            return true;
        }
        ContentResolver contentResolver = activity.getContentResolver();
        String fileName = dstFileName;
        if (dstFileName.equals("")) {
            // The last path segment becomes the name, so ".../cache/shot.png" gives "shot.png".
            fileName = pathSegments[pathSegments.length - 1];
        }
        // The check is case-sensitive, so "a.PNG" is stored as JPEG.
        String mimeType = fileName.endsWith("png") ? "image/png" : "image/jpeg";
        // relative path on Android 10+, absolute file path before
        String path = Build.VERSION.SDK_INT >= 29 ? "Pictures/" + relativeDir
                : Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_PICTURES + "/" + relativeDir + "/" + fileName;
        Cursor cursor;
        if (Build.VERSION.SDK_INT >= 29) {
            // The LIKE pattern matches relativeDir anywhere in the path, so "pridanex" also
            // matches "Pictures/pridanex2/".
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "relative_path LIKE ? and _display_name = ?", new String[]{"%" + relativeDir + "%", fileName}, "");
        } else {
            // Before API 29, rows are matched on the exact absolute path plus the display name.
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data = ? and _display_name = ?", new String[]{path, fileName}, "");
        }
        Uri uri;
        // An existing image with the same name is deleted first, so the new row does not sit
        // beside an old one of that name.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // This uri only feeds the log line below; insert reassigns it.
            uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
            int deleted;
            if (Build.VERSION.SDK_INT >= 29) {
                deleted = contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "relative_path LIKE ? and _display_name = ?", new String[]{"%" + relativeDir + "%", fileName});
            } else {
                deleted = contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data = ? and _display_name = ?", new String[]{path, fileName});
            }
            if (deleted <= 0) {
                Log.d(appTag, "failed to delete old file in picture ");
            } else {
                Log.d(appTag, "Delete old file in picture done!! ");
            }
            Log.d("pridanex--uri path-> " + cursor.getCount(), uri.getPath());
        } else {
            uri = null;
        }
        cursor.close();
        ContentValues contentValues = new ContentValues();
        contentValues.put("_display_name", fileName);
        contentValues.put("mime_type", mimeType);
        if (Build.VERSION.SDK_INT >= 29) {
            // On API 29+ the provider places the file under this relative path.
            contentValues.put("relative_path", path);
        } else {
            // On older versions the image is written at the absolute _data path, so its directory
            // is created first.
            String dirPath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_PICTURES + "/" + relativeDir;
            File file = new File(dirPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            contentValues.put("_data", path);
        }
        // decodeFile returns null for an unreadable file; compress then throws, and the catch
        // removes the new row and returns false.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        OutputStream outputStream = null;
        try {
            // insert can return null, in which case openOutputStream throws and nothing needs
            // removing.
            uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            outputStream = contentResolver.openOutputStream(uri);
            // Quality 100 keeps JPEG at its highest setting; PNG ignores the value.
            bitmap.compress(fileName.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (uri != null) {
                // The row inserted above is deleted so a half-written image does not stay in the
                // gallery.
                contentResolver.delete(uri, null, null);
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            return false;
        }
    }

    /**
     * Opens the store page for a package, defaulting to this app when the name is null or empty. A
     * store package is chosen from the lowercased device brand; any failure to start the store is
     * only logged.
     */
    public static void openAppMarket(String target_pkg_name) {
        Activity activity = Cocos2dxHelper.getActivity();
        final String pkgName = target_pkg_name == null || target_pkg_name.equals("") ? activity.getPackageName() : target_pkg_name;
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity currentActivity = Cocos2dxHelper.getActivity();
                String brand = Build.BRAND.toLowerCase();
                String marketUrl = "market://details?id=" + pkgName;
                String marketPackage = "com.huawei.appmarket";
                // For two brand values a vendor detail intent is tried first and, if it starts,
                // the method returns; ActivityNotFoundException falls through to the generic path.
                if (brand.equals("huawei") || brand.equals("honor")) {
                    Intent intent = new Intent("com.huawei.appmarket.intent.action.AppDetail");
                    intent.setPackage("com.huawei.appmarket");
                    intent.putExtra("APP_PACKAGENAME", pkgName);
                    try {
                        currentActivity.startActivity(intent);
                        return;
                    } catch (ActivityNotFoundException unused) {
                    }
                }
                // After a failed vendor intent, the first brand of that pair reaches the branch
                // that switches the URL scheme and keeps the initial store package, while the
                // second matches no later case and ends with no package set.
                if (brand.equals("vivo")) {
                    marketPackage = "com.bbk.appstore";
                } else if (brand.equals("huawei")) {
                    marketUrl = "appmarket://details?id=" + pkgName;
                } else if (brand.equals("xiaomi")) {
                    marketPackage = "com.xiaomi.market";
                } else if (!brand.equals("oppo") && !brand.equals("oneplus") && !brand.equals("realme")) {
                    marketPackage = "";
                } else if (Build.VERSION.SDK_INT <= 29) {
                    marketPackage = "com.oppo.market";
                } else {
                    marketPackage = "com.heytap.market";
                }
                Uri marketUri = Uri.parse(marketUrl);
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // An empty package leaves the intent open to any app that handles the market URL.
                if (!marketPackage.equals("")) {
                    marketIntent.setPackage(marketPackage);
                }
                try {
                    currentActivity.startActivity(marketIntent);
                } catch (Exception e) {
                    Log.d(AppHelper.appTag, "\u6253\u5f00\u5e94\u7528\u5546\u5e97\u5931\u8d25:" + e.toString());
                }
            }
        });
    }

    /**
     * Stores the script callback and then starts the identifier SDK through the activity; a second
     * call before tellJsOAIDReady replaces the first callback.
     */
    public static void onUserConfirmedPrivacy(String callback) {
        CocosBaseActivity cocosBaseActivity = (CocosBaseActivity) Cocos2dxHelper.getActivity();
        initOAIDInitedCallback = callback;
        cocosBaseActivity.initMdidSdk();
    }

    /**
     * Fires the stored callback at most once per store, for example "onOaid" gives
     * if(onOaid){onOaid()}; with nothing stored it only logs.
     */
    public static void tellJsOAIDReady() {
        if (initOAIDInitedCallback.isEmpty()) {
            Log.d(appTag, "tellJsOAIDReady more than one time.");
            return;
        }
        Log.d(appTag, "tellJsOAIDReady");
        String callback = initOAIDInitedCallback;
        // The field is cleared before the call is queued, so a repeated signal finds it empty and
        // only logs.
        initOAIDInitedCallback = "";
        callJsFun("if(" + callback + "){" + callback + "()}");
    }

    /**
     * Reports the device's SDK level, unlike getAPILevel, which returns the app's own constant.
     */
    public static int getAndroidApiLevel() {
        return Build.VERSION.SDK_INT;
    }
}
