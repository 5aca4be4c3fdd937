/*
 * Opens the system chooser for a video as soon as the activity is created, then either hands the
 * chosen file to FFmpegKit for compression or records on FFmpegKit a status that says why not.
 * onCreate locks the current orientation, sets firstTimeShow and starts the chooser.
 * onActivityResult and the back key report the outcome before finishing. onResume closes the
 * activity on any resume after the first. The static _instance is set in onCreate and cleared in
 * onDestroy.
 */
package com.pridanex.cos;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import com.pridanex.base.R;

import java.util.Locale;

import javax.xml.transform.Result;

public class PickVideoActivity extends Activity implements SurfaceHolder.Callback {

    private static final long VIBRATE_DURATION = 200L;

    private static final int FLAG_REQUEST_SYSTEM_IMAGE = 0;
    private static final int FLAG_REQUEST_CAMERA_IMAGE = 1;
    private static final int FLAG_REQUEST_CAMERA_VIDEO = 2;
    private boolean firstTimeShow = false;
    /**
     * Points at the activity from onCreate until its onDestroy, and is null otherwise.
     */
    public static volatile PickVideoActivity _instance = null;

    public static PickVideoActivity getInstance() {
        return _instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _instance = this;
        setContentView(R.layout.video_picker_activity);

        // Any orientation other than portrait, including an undefined one, is locked as landscape.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // The flag stops the onResume that follows creation from closing the activity, so only a
        // later resume finishes it.
        firstTimeShow = true;

        //use the system video picker.
        doPickVideoFromSystem();
    }

    private void doPickVideoFromSystem() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        // The request code sent here is FLAG_REQUEST_CAMERA_VIDEO, the only code that
        // onActivityResult accepts for a successful pick.
        startActivityForResult(Intent.createChooser(intent, "选择视频"), FLAG_REQUEST_CAMERA_VIDEO);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onResume() {
        super.onResume();

        //当应用从后台切换到前台的时候，表示拣选图片已经结束，finish掉当前Activity
        if (!firstTimeShow) {
            finish();
        }
        firstTimeShow = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 1000L);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        _instance = null;
        super.onDestroy();
    }

    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            // When the beep has finished playing, rewind to queue up another one.
            mediaPlayer.seekTo(0);
        }
    };

    /**
     * Ignores both arguments and only closes the activity.
     */
    public void handleDecode(final Result rawResult, Bitmap barcode) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back marks the job as cancelled by the user before finishing, and the key event is still
        // passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FFmpegKit.getInstance().setStatus(CompressVideoStatus.STATUS_USER_CANCEL);

            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A non-OK result is reported as a user cancel whatever the request code was. This branch
        // does not call finish, so the activity is closed by the onResume that follows.
        if (resultCode != RESULT_OK) {
            Log.i("info", "onActivityResult resultCode != RESULT_OK");
            FFmpegKit.getInstance().setStatus(CompressVideoStatus.STATUS_USER_CANCEL);
        } else if (requestCode == FLAG_REQUEST_CAMERA_VIDEO) {
            String videoPath = null;
            // Any exception while resolving the Uri, including one from a null result intent,
            // leaves videoPath null and is reported as a missing file.
            try {
                videoPath = FileUtils.getPath(this, intent.getData());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (videoPath == null) {
                Log.i("info", "videoPath == null");
                FFmpegKit.getInstance().setStatus(CompressVideoStatus.ERROR_FILE_NOT_EXIST);
                finish();
                return;
            }

            // The check ignores case through Locale.ROOT. So "/sdcard/Clip.MP4" becomes
            // "/sdcard/clip.mp4" and passes, while a ".mkv" file is given WRONG_FILE_TYPE.
            String lowerPath = videoPath.toLowerCase(Locale.ROOT);
            if (!lowerPath.endsWith(".mp4") && !lowerPath.endsWith(".mov") && !lowerPath.endsWith(".avi")
                    && !lowerPath.endsWith(".rmvb") && !lowerPath.endsWith(".mpeg")) {
                FFmpegKit.getInstance().setStatus(CompressVideoStatus.WRONG_FILE_TYPE);
                finish();
                return;
            }

            Log.i("info", "inPath: " + videoPath);
            // Compression gets the path as resolved, not the lowercased copy used for the check.
            FFmpegKit.getInstance().compress(videoPath);
            finish();
        } else {
            // A successful result under any other request code is reported as WRONG_FILE_PROP.
            Log.i("info", "onActivityResult requestCode != FLAG_REQUEST_CAMERA_VIDEO");
            FFmpegKit.getInstance().setStatus(CompressVideoStatus.WRONG_FILE_PROP);
            finish();
        }
    }
}
