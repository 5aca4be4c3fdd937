/*
 * Records microphone audio to an MP3 file through one shared instance and reports progress and
 * results to script code by building call strings for AppHelper.callJsFun. The static methods are
 * entry points: setSettings and regCallback act on the instance directly, while record and
 * stopRecord first move to the UI thread. _record stores the output path, sets _recording and
 * hands the settings and paths to an Mp3Encoder, whose Handler turns encoder messages into
 * 'record_working' and 'record_result' callbacks. The _recording and _cancel flags are shared
 * between the encoder thread and the handler.
 */
package com.pridanex.audio;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pridanex.AppHelper;
import com.pridanex.CocosBaseActivity;
import com.pridanex.utils.PermissionsUtils;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class AudioRecorder {
    /**
     * Holds the single instance used by every static entry point and also read by the encoder
     * thread through getInstance.
     */
    public static volatile AudioRecorder _instance = null;

    private int _quality = 50;
    private int _sampleRate = 44100;
    private int _channel = 2;
    private int _bitDepth = 16;

    private String _sourcePath = "";
    private String _outPath = "";
    private String _recordedFile = "";
    private String _filename = "";
    private String _callbackName;

    /**
     * Set by _record and cleared by _stopRecord or onRecordMsg; the encoder thread checks it
     * during setup and quits early when it is false.
     */
    public boolean _recording = false;
    /**
     * Read in the MSG_REC_STOPPED case to choose between deleting the file and reporting the
     * result.
     */
    private boolean _cancel = false;

    private String tempFilePrefix = "tempaudio_";
    private File recAudioFile;
    private File recAudioFileDir;

    private Mp3Encoder _recorder;
    private int targetSdkVersion = -1;

    public AudioRecorder() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static AudioRecorder getInstance ( ) {
        if ( _instance == null ) {
            _instance = new AudioRecorder ( );
        }
        return _instance;
    }


    //录音设置
    static public void setSettings(final int sampleRate, final int channel, final int bitDepth, final int quality) {
        final AudioRecorder audioRecorder = AudioRecorder.getInstance();
        audioRecorder._setSettings(sampleRate, channel, bitDepth, quality);
    }

    //是否有录音权限
    static public boolean isHasPermission() {
        // Only checks the RECORD_AUDIO permission; unlike record, it shows no dialog and asks for
        // nothing.
        CocosBaseActivity activity = (CocosBaseActivity) Cocos2dxHelper.getActivity();

        Boolean permission = PermissionsUtils.checkPermissions(activity, android.Manifest.permission.RECORD_AUDIO);
        if (!permission) {
            Log.i("pridanex", "没有获取到权限啊");
            return false;
        } else {
            return true;
        }

    }

    //开始录音
    static public void record(final String savePath, final String fileName) {
        ((Cocos2dxActivity) Cocos2dxHelper.getActivity()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With the permission missing, a dialog is shown and nothing is recorded, so no
                // callback follows.
                CocosBaseActivity activity = (CocosBaseActivity) Cocos2dxHelper.getActivity();

                Boolean permission = PermissionsUtils.checkPermissions(activity, android.Manifest.permission.RECORD_AUDIO);
                if (!permission) {
                    Log.i("pridanex", "没有获取到权限啊");
                    activity.showMissingPermissionDialog("请点击 \"设置\"-\"权限\" -\"录音\"");
                    return;
                }

                final AudioRecorder audioRecorder = AudioRecorder.getInstance();
                audioRecorder._record(savePath, fileName);
            }
        });
    }

    /**
     * Like record, the stop runs on the UI thread, so starts and stops are handled one after
     * another on that thread.
     */
    static public void stopRecord(final boolean cancel) {
        ((Cocos2dxActivity) Cocos2dxHelper.getActivity()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AudioRecorder audioRecorder = AudioRecorder.getInstance();
                audioRecorder._stopRecord(cancel);
            }
        });
    }

    //js callback
    static public void regCallback(final String functionName) {
        final AudioRecorder audioRecorder = AudioRecorder.getInstance();
        audioRecorder._regCallback(functionName);
    }

    public void _setSettings(int sampleRate, int channel, int bitDepth, int quality) {
        // targetSdkVersion is looked up only while it is still -1; if the package lookup throws,
        // it stays -1 and the next call tries again.
        if (targetSdkVersion < 0) {
            try {
                Activity context = Cocos2dxHelper.getActivity();
                PackageInfo packageInfo = Cocos2dxHelper.getActivity().getPackageManager().getPackageInfo(context.getPackageName(), 0);
                targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // These values are only stored here and reach the encoder at the next _record, so a change
        // made during a recording affects the following one.
        this._sampleRate = sampleRate;
        this._channel = channel;
        this._bitDepth = bitDepth;
        this._quality = quality;
    }

    public void _record(String savePath, String fileName) {
        // A second record while one is running is ignored and sends no callback.
        if (this._recording) {
            return;
        }
        this._recordedFile = savePath;
        this._filename = fileName;
        // The encoder builds its file path the same way, so savePath needs its trailing separator:
        // "rec/" and "a" give "rec/a.mp3".
        this._outPath = savePath + fileName + ".mp3";
        // This must be true before start, because the encoder thread quits when it reads false.
        this._recording = true;
        this._cancel = false;

        // The encoder and its Handler are created once and reused by later recordings. When
        // reached through record, this runs on the UI thread, so new Handler() binds to that
        // thread's looper and handleMessage runs there.
        if(_recorder == null) {
            _recorder = new Mp3Encoder();
            _recorder.setHandle(new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case Mp3Encoder.MSG_REC_STARTED:
                            break;
                        case Mp3Encoder.MSG_REC_STOPPED:
                            // A normal stop reports error code 0. Every error message below
                            // reports 2, and the encoder sends no MSG_REC_STOPPED after an error.
                            // A cancelled recording's file is deleted and no result is reported.
                            if (_cancel) {
                                new File(_recorder.getFilePath()).delete();
                                break;
                            }
                            onRecordMsg(0, 0);
                            break;
                        case Mp3Encoder.MSG_REC_PAUSE:
                            break;
                        case Mp3Encoder.MSG_REC_RESTORE:
                            break;
                        case Mp3Encoder.MSG_REC_WORKING:
                            // With callback name onRec and volume 3 this builds
                            // if(onRec){onRec('record_working',3)}. The if guard keeps the script
                            // from calling an undefined name, and while no name is registered the
                            // text is null, so the call never runs.
                            AppHelper.callJsFun("if(" + _callbackName + "){" + _callbackName + "('record_working'," + _recorder.getVolume() + ")}");
                            break;
                        case Mp3Encoder.MSG_ERROR_GET_MIN_BUFFERSIZE:
                            onRecordMsg(2, 0);
                            break;
                        case Mp3Encoder.MSG_ERROR_CREATE_FILE:
                            onRecordMsg(2, 0);
                            break;
                        case Mp3Encoder.MSG_ERROR_REC_START:
                            onRecordMsg(2, 0);
                            break;
                        case Mp3Encoder.MSG_ERROR_AUDIO_RECORD:
                            onRecordMsg(2, 0);
                            break;
                        case Mp3Encoder.MSG_ERROR_AUDIO_ENCODE:
                            onRecordMsg(2, 0);
                            break;
                        case Mp3Encoder.MSG_ERROR_WRITE_FILE:
                            onRecordMsg(2, 0);
                            break;
                        case Mp3Encoder.MSG_ERROR_CLOSE_FILE:
                            onRecordMsg(2, 0);
                            break;
                    }
                }
            });
        }

        // Settings go to the encoder before start because its setSettings reinitialises the native
        // encoder with the sample rate, channel count and quality.
        _recorder.setSettings(_sampleRate, _channel, _bitDepth, _quality);
        _recorder.start(savePath, fileName);
    }

    /**
     * Clears _recording so another record is accepted; size is 0 in every call here. With onRec,
     * path rec/a.mp3 and error 0 the string is if(onRec){onRec('record_result','rec/a.mp3',0,0)}.
     */
    public void onRecordMsg(int errCode, int size) {
        this._recording = false;
        AppHelper.callJsFun("if(" + _callbackName + "){" + _callbackName + "('record_result','" + _outPath + "'," + size + "," + errCode + ")}");
    }

    public void _stopRecord(boolean cancel) {
        // Without an encoder no recording was ever started, so there is nothing to stop.
        if (this._recorder == null) {
            Log.d("pridanex", "_stopRecord null recorder.");
            return;
        }
        Log.d("pridanex", "_stopRecord stop recorder.");
        // This only signals the encoder thread. The file is finished on that thread, and the
        // result arrives later as MSG_REC_STOPPED (none when cancel is set).
        this._recording = false;
        // _cancel is set before stop so it is already in place when the handler later receives
        // MSG_REC_STOPPED.
        this._cancel = cancel;
        this._recorder.stop();
    }


    public void _regCallback(final String functionName) {
        // The name is read only when a message is turned into a script call, so a later
        // registration affects later messages.
        this._callbackName = functionName;
    }


    /**
     * Public static capture parameters whose values match the instance defaults above: microphone
     * input, 44100 Hz, two channels and 16-bit PCM, with a buffer size of 0.
     */
    public static int audioSource =  MediaRecorder.AudioSource.MIC;
    public static int sampleRateInHz =  44100;
    public static int channelConfig =  AudioFormat.CHANNEL_IN_STEREO ; // 2通道
    public static int audioFormat =  AudioFormat.ENCODING_PCM_16BIT; // 16Bit
    public static int bufferSizeInBytes = 0;
}
