/*
 * Bridges a Cocos2d-x JavaScript layer to a native FFmpeg library so that a video can be picked,
 * checked and re-encoded under a size limit. Static entry points (pick_video, compressVideo,
 * cancelTask, setCompressParamsMaxSizeKb, onProgress) all forward to one lazily created instance,
 * which holds the per-job state. compress reads the file's metadata, checks its duration, chooses
 * a quality tier and starts doCompressVideo. doCompressVideo builds an ffmpeg argument list and
 * runs it through the native run method on a background thread. Each status change goes through
 * setStatus and onCallback, which push a base64-encoded JSON event into
 * window.ffmpegKit.callFromNative. Compression limits live in mutable static fields, so they are
 * shared by every job until they are changed again.
 */
package com.pridanex.cos;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.pridanex.AppHelper;
import com.pridanex.CocosBaseActivity;
import com.pridanex.utils.PermissionsUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

/**
 * One shared instance carries the state of the current job, from picking through compressing,
 * while the static fields hold configuration that outlives any job.
 */
public class FFmpegKit {
    private static final String TAG = "FFMPEG_KIT";
    private static final String TAG_LOGCAT = "FFmpegLog LOGCAT";
    /**
     * Marks a base64-encoded argument.
     */
    private static final String MAGIC_BASE64 = "base64String";

    /**
     * Holds a CompressVideoStatus value: negative values are errors and 0 to 4 are stages of a
     * job. updateProgressTime sends progress only while this is 3 (compressing), and onEnd
     * finishes a job only while it is still 3.
     */
    private int mStatus = CompressVideoStatus.STATUS_IDLE;

    /**
     * reset() leaves this field as it is, so until compress sets it, events carry the path of the
     * previous job.
     */
    private String mOriginPath = "";
    private int mTotalSec = 0; // 视频总秒数
    /**
     * Computed as file.length() / 1000, so it is in decimal kilobytes: a 2,500,000-byte file gives
     * 2500.
     */
    private long mFileSizeKb = 0;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    /**
     * Together with mCurCmprsSec, this builds total encoder progress from time values that may
     * restart at 0 (see updateProgressTime).
     */
    private int mCmprsTotalSec = 0; // 已经压缩了多少秒
    private int mCurCmprsSec = 0;  // 当前压缩中的秒位置
    /**
     * Stays null until compress picks an output. It is set to the input path itself when the file
     * is already small enough and no encoding is needed.
     */
    private String mCmprsdFilePath = null;

    private Context context;

    /**
     * The subfolder name is appended to whichever base directory mUseDefaultDir selects.
     */
    public final String COMPRESSING_CACHE_DIR = "cmprs_cache";
    /**
     * True places temporary files under context.getCacheDir(); false places them under
     * context.getExternalFilesDir(null).
     */
    private boolean mUseDefaultDir = true;
    /**
     * The worker thread started most recently by doCompressVideo. cancel() interrupts it after
     * asking the native side to quit.
     */
    private Thread mCompressThread;

    /**
     * The limit fields below are static and mutable. setCompressParamsMaxSizeKb overwrites them,
     * and resetParams restores the defaults written here.
     */
    static double VIDEO_WIDTH_1080P = 1920;    // 高清档的宽度限制
    static double VIDEO_HEIGHT_1080P = 1080;   // 高清档的高度限制，超了的话就按比例缩小
    static int MAX_FILE_SIZE_KB = 150000; // 文件大小上限(KB)
    static int BIT_RATE_FOR_1080P= 5100;   // 高清码率(kbps)
    static double VIDEO_WIDTH_720P = 1080;    // 标清档的宽度限制
    static double VIDEO_HEIGHT_720P = 720;  // 标清档的高度限制，超了的话就按比例缩小
    static int BIT_RATE_FOR_720P = 3100;   // 标清码率(kbps)
    /**
     * When it is longer than 5 characters, this string replaces the generated size, bitrate and
     * codec options in the ffmpeg command.
     */
    static String DIRECT_COMPRESS_COMMAND = null;
    /**
     * The duration bounds are in whole seconds, and a value of 0 turns the check off. resetParams
     * does not change these two fields.
     */
    static int MAX_DURATION = 0;
    static int MIN_DURATION = 0;

    static private FFmpegKit _instance = null;
    /**
     * The timer and task poll for permissions after pick_video has asked for them. A new pick
     * cancels the timer of the previous one.
     */
    static Timer checkPermissionTimer;
    static TimerTask checkTimerTask;
    static Boolean checkPermission;
    public FFmpegKit(Context context) {
        this.context = context;
    }

    static {
        // Loads eight native libraries when the class is first initialized. If one is missing, an
        // UnsatisfiedLinkError is thrown and the class cannot be used.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("avcodec-58");
        System.loadLibrary("avdevice-58");
        System.loadLibrary("avfilter-7");
        System.loadLibrary("avformat-58");
        System.loadLibrary("avutil-56");
        System.loadLibrary("swresample-3");
        System.loadLibrary("swscale-5");
    }

    /**
     * Callbacks for the asynchronous execute. onStart runs before the native command, and onEnd
     * receives the integer that run returned.
     */
    public interface KitInterface {
        void onStart();

        void onProgress(int progress);

        void onEnd(int status);
    }

    /**
     * On the first call, creates the instance with the current Cocos activity, which must be a
     * CocosBaseActivity or the cast throws, and calls FileUtils.initProvider once. Later calls
     * return that same instance.
     */
    public static FFmpegKit getInstance() {
        if (_instance == null) {
            CocosBaseActivity activity = (CocosBaseActivity) Cocos2dxHelper.getActivity();
            _instance = new FFmpegKit(activity);
            FileUtils.initProvider();
        }
        return _instance;
    }

    /**
     * Marks the JavaScript side with a version flag. It then empties and recreates the temporary
     * directory and deletes the document cache directory. Errors in each step are logged or
     * ignored, so the later steps still run.
     */
    public static void init_environment(){
        try{
            AppHelper.callJsFun("window._pridanex_ffmpeg_version = 1;");
        }catch (Exception e){
            Log.e(TAG, "FFmpegKit init_environment error: " + e.toString());
        }
        // The path is resolved with the current mUseDefaultDir, so only the directory currently in
        // use is wiped.
        String compressing_dir = getInstance().getTempDir();
        File file = new File(compressing_dir);
        try {
            AppHelper.recursionDeleteFile(file);
        } catch (Exception e) {
            Log.d(TAG, "createCacheDir " + e.toString());
        } finally {
            // This runs in finally, so the directory is recreated even if the recursive delete
            // threw part way through.
            File file_mk = new File(compressing_dir);
            if(!file_mk.exists()){
                file_mk.mkdirs();
            }
        }
        File file_cache = FileUtils.getDocumentCacheDir(getInstance().context);
        try {
            AppHelper.recursionDeleteFile(file_cache);
        } catch (Exception e) { }

        getInstance().createCacheDir();
    }

    /**
     * Creates the temporary directory, including missing parents, if it does not exist. The mkdirs
     * result is not checked.
     */
    public void createCacheDir() {
        String compressing_dir = getTempDir();

        File file = new File(compressing_dir);

        Log.d(TAG, "createCacheDir: " + file.toString());
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * 获取缓存文件所在目录
     *
     * @return String
     */
    public String getTempDir() {
        // The path is recomputed on every call, so changing mUseDefaultDir makes later jobs write
        // to a different base directory.
        if (mUseDefaultDir) {
            // 应用缓存目录，在软件删除时，这个缓存即自动被删除
            return context.getCacheDir() + File.separator + COMPRESSING_CACHE_DIR;
        } else {
            return context.getExternalFilesDir(null) + File.separator + COMPRESSING_CACHE_DIR;
        }
    }

    /**
     * 配置是否使用context.getCacheDir 目录存储临时文件
     *
     * @params useDefaultDir
     * @return void
     */
    public static void initCacheConfig(boolean useDefaultDir) {
        // Switches the base directory and creates it. Files already in the old directory are not
        // moved.
        getInstance().mUseDefaultDir = useDefaultDir;
        getInstance().createCacheDir();

        Log.d(TAG, "initCacheConfig mUseDefaultDir: " + useDefaultDir + " tempDir: " + getInstance().getTempDir());
    }

    // 取消的时候也要至0
    public void reset() {
        // Clears the job's measurements and progress counters so the next pick starts from zero.
        // mOriginPath is left unchanged.
        mStatus = CompressVideoStatus.STATUS_IDLE;
        mTotalSec = 0;
        mFileSizeKb = 0;
        mVideoWidth = 0;
        mVideoHeight = 0;

        mCmprsTotalSec = 0;
        mCurCmprsSec = 0;
        mCmprsdFilePath = null;
    }

    /**
     * <p>
     * status:
     * -10:未知错误
     * -9:没有权限
     * -8:转存视频失败
     * -7:不支持的文件属性
     * -6:不是视频文件
     * -5:视频时间太短
     * -4:视频时间太长
     * -3:文件太大
     * -2:文件不存在
     * -1:用户取消
     * 0:空闲状态
     * 1:选取视频
     * 2:转存视频
     * 3:视频压缩中
     * 4:视频压缩完成
     * <p>
     * <p>
     * data
     * type: cancel | prepare | compressing | finished
     * duration:1000,
     * path: '',
     * </p>
     */
    public void setStatus(int status) {
        // Stores the status and reports it to JavaScript. The JSON's type is cancel for -1,
        // prepare for 0, 1 and 2, finished for 4, and compressing for every other value, including
        // negative error codes other than -1. The error code is the status when it is negative,
        // and 0 otherwise. For example, -3 gives error -3 with type compressing, -1 gives error 0
        // with type cancel, and 4 gives error 0 with type finished plus the output path.
        mStatus = status;
        try {
            JSONObject json = new JSONObject();
            json.put("status", mStatus);
            if (mStatus == CompressVideoStatus.STATUS_USER_CANCEL) {
                json.put("type", "cancel");
            } else if (mStatus == CompressVideoStatus.STATUS_IDLE || mStatus == CompressVideoStatus.STATUS_PICK_VIDEO || mStatus == CompressVideoStatus.STATUS_RESAVE_VIDEO) {
                json.put("type", "prepare");
            } else {
                json.put("type", "compressing");
            }
            json.put("duration", mTotalSec);
            json.put("width", mVideoWidth);
            json.put("height", mVideoHeight);
            json.put("size", mFileSizeKb);
            json.put("origin_path", mOriginPath);

            if (mStatus == CompressVideoStatus.STATUS_FINISHED) {
                // Overwrites the type set by the branch above and adds the output path, which is
                // present only in finished events.
                json.put("type", "finished");
                json.put("path", mCmprsdFilePath);
                Log.d(TAG, "结束，压缩文件路径为: " + mCmprsdFilePath);
            }
            int code = 0;
            // A user cancel is not reported as an error: code stays 0, and JavaScript tells it
            // apart by type cancel and status -1.
            if (mStatus == CompressVideoStatus.STATUS_USER_CANCEL) {
                code = 0; // 取消压缩
            } else {
                code = mStatus < 0 ? mStatus : code;
            }
            onCallback(code, json, getStatusDescription());
        } catch (Exception e) {
            Log.e(TAG, "FFmpegKit onCallback error: " + e.toString());
        }
    }

    /**
     * Maps mStatus to the human-readable text sent as msg. A value not listed here keeps "unknown
     * status".
     */
    private String getStatusDescription() {
        String desc = "unknown status";
        switch (mStatus) {
            case CompressVideoStatus.STATUS_IDLE:
                desc = "空闲状态";
                break;
            case CompressVideoStatus.STATUS_PICK_VIDEO:
                desc = "选取视频";
                break;
            case CompressVideoStatus.STATUS_RESAVE_VIDEO:
                desc = "转存视频";
                break;
            case CompressVideoStatus.STATUS_COMPRESSING:
                desc = "视频压缩中";
                break;
            case CompressVideoStatus.STATUS_FINISHED:
                desc = "视频压缩完成";
                break;

            case CompressVideoStatus.UNKNOW_ERROR:
                desc = "未知错误";
                break;
            case CompressVideoStatus.NO_PERMISSION:
                desc = "没有权限";
                break;
            case CompressVideoStatus.RESAVE_FILE_ERROR:
                desc = "转存视频失败";
                break;
            case CompressVideoStatus.WRONG_FILE_PROP:
                desc = "不支持的文件属性";
                break;
            case CompressVideoStatus.WRONG_FILE_TYPE:
                desc = "不是视频文件";
                break;
            case CompressVideoStatus.ERROR_DURATION_TOO_SHORT:
                desc = "视频时间太短";
                break;
            case CompressVideoStatus.ERROR_DURATION_TOO_LONG:
                desc = "视频时间太长";
                break;
            case CompressVideoStatus.ERROR_SIZE_TOO_LARGE:
                desc = "文件太大";
                break;
            case CompressVideoStatus.ERROR_FILE_NOT_EXIST:
                desc = "文件不存在";
                break;
            case CompressVideoStatus.STATUS_USER_CANCEL:
                desc = "用户取消";
                break;
        }
        return desc;
    }

    /**
     * Converts an encoder time, in seconds, into a percentage of mTotalSec. A time of 0 is read as
     * the start of a new segment, so the previous segment's last time is added to mCmprsTotalSec.
     * Example with mTotalSec 60: the times 0, 10, 30 leave 30 in mCurCmprsSec; a new 0 moves it
     * into the total (30); then 20 gives 50 / 60.1, which is 83 percent.
     */
    private void updateProgressTime(int time) {
        // 时间归零时，把上一段已压缩的时长累加起来
        if (time == 0) {
            mCmprsTotalSec += mCurCmprsSec;
        }
        mCurCmprsSec = time;

        Log.d(TAG, "FFmpegKit time: " + (mCmprsTotalSec + mCurCmprsSec) + "/" + mTotalSec);
        // Adding 0.1 to the divisor keeps a zero-length video from dividing by zero: 0 / 0.1 gives
        // 0. It also makes a full run give 99 rather than 100, for example 6000 / 60.1 is about
        // 99.8, which truncates to 99.
        int percent = (int) (((mCmprsTotalSec + mCurCmprsSec) * 100) / (mTotalSec + 0.1f));
        if (percent > 100) {
            percent = 100;
        }

        // 只在压缩中回调进度
        if (mStatus != CompressVideoStatus.STATUS_COMPRESSING) {
            return;
        }

        // 进度回调
        try {
            JSONObject json = new JSONObject();
            json.put("type", "compressing");
            json.put("status", mStatus);
            json.put("percent", percent);

            this.onCallback(0, json, getStatusDescription());
        } catch (Exception e) {
            Log.e(TAG, "CosKit onCallback error: " + e.toString());
        }
    }

    // 获取视频信息
    // False when the file or its video metadata cannot be read.
    private boolean getVideoInfo(String path) {
        // Fills mTotalSec, mFileSizeKb, mVideoWidth and mVideoHeight from the file. It returns
        // true only when every value parsed.
        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            Log.d(TAG_LOGCAT, "文件不存在！" + path);
            return false;
        }

        long lngFileSize = file.length() / 1000;

        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        try {
            retr.setDataSource(Cocos2dxHelper.getActivity(), Uri.parse(path));

            String strWidth = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String strHeight = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotation = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);   // 视频旋转方向的角度
            String bitrate = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);    // 获取比特率
            String hasVideo = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            // METADATA_KEY_DURATION is in milliseconds, and integer division drops the remainder,
            // e.g. 59999 ms becomes 59 s. A missing value makes Long.parseLong throw
            // NumberFormatException, which is an IllegalArgumentException and is caught below.
            long totalSeconds = Long.parseLong(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;

            Log.d(TAG_LOGCAT, "视频 width: " + strWidth + " height: " + strHeight + " duration: " + totalSeconds + "s sizeKB: " + lngFileSize + " hasVideo: " + hasVideo + " bitrate: " + bitrate + " hasVideo: " + hasVideo);

            // The duration and size are stored before the width and height are parsed. If
            // Integer.parseInt throws on those, the method returns false with these two fields
            // already changed.
            mTotalSec = (int) totalSeconds;
            mFileSizeKb = lngFileSize;
            mVideoWidth = Integer.parseInt(strWidth);
            mVideoHeight = Integer.parseInt(strHeight);
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            // release() runs on success and on failure, and any exception it throws is ignored.
            try {
                retr.release();
            } catch (Exception e) { }
        }
        return false;
    }

    // 压缩视频
    public void compress(String path) {
        // Runs the job: existence check, metadata, duration limits, then a size and quality
        // decision. That decision either finishes at once with the original file, reports
        // ERROR_SIZE_TOO_LARGE, or starts encoding into the temporary directory.
        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            Log.d(TAG_LOGCAT, "文件不存在！" + path);
            setStatus(CompressVideoStatus.ERROR_FILE_NOT_EXIST);
            return;
        }

        // Set before reading the metadata, so a WRONG_FILE_TYPE event already carries this path.
        // The earlier not-found event still carries the previous value.
        mOriginPath = path;
        if (!getVideoInfo(path)) {
            setStatus(CompressVideoStatus.WRONG_FILE_TYPE);
            return;
        }

        // 文件时长检验
        setStatus(CompressVideoStatus.STATUS_PICK_VIDEO);
        // Because of the "> 0" guards, a bound of 0 means no limit. Example: with MAX_DURATION 60,
        // a 61-second video is rejected.
        if (MAX_DURATION > 0 && mTotalSec > MAX_DURATION) {
            setStatus(CompressVideoStatus.ERROR_DURATION_TOO_LONG);
            return;
        }

        if (MIN_DURATION > 0 && mTotalSec < MIN_DURATION) {
            setStatus(CompressVideoStatus.ERROR_DURATION_TOO_SHORT);
            return;
        }

        long outWidth = 0;
        long outHeight = 0;
        // Defaults to the high tier. Only the 720 branch below lowers it.
        int outBitRate = BIT_RATE_FOR_1080P;

        // 码率(kbps)除以8得到每秒的KB数
        int minBytesRateFor1080P = BIT_RATE_FOR_1080P / 8;
        // Integer division: 5100 / 8 gives 637 KB per second and 3100 / 8 gives 387.
        int minBytesRateFor720P = BIT_RATE_FOR_720P / 8;

        // Files under the size cap are encoded only if they exceed the high tier's rate. Example:
        // 30000 KB over 60 s is within 637 * 60 = 38220, so the original file is returned
        // unchanged.
        if (mFileSizeKb < MAX_FILE_SIZE_KB) {
            if (mFileSizeKb <= minBytesRateFor1080P * mTotalSec) {
                mCmprsdFilePath = path;
                setStatus(CompressVideoStatus.STATUS_FINISHED);
                return;
            }

            // Compares pixel areas, then scales so that the shorter side becomes
            // VIDEO_HEIGHT_1080P. Example: 3840x2160 has more area than 1920x1080, scale = 2160 /
            // 1080 = 2.0, and the output is 1920x1080; a portrait 2160x3840 becomes 1080x1920.
            // VIDEO_WIDTH_1080P affects only the area test.
            if (mVideoWidth * mVideoHeight > VIDEO_WIDTH_1080P * VIDEO_HEIGHT_1080P) {
                float scale = (mVideoWidth < mVideoHeight ? mVideoWidth : mVideoHeight) / (float) VIDEO_HEIGHT_1080P;

                outWidth = (long) (mVideoWidth / scale);
                outHeight = (long) (mVideoHeight / scale);
            } else {
                outWidth = mVideoWidth;
                outHeight = mVideoHeight;
            }
        } else {
            // For files at or over the cap, the size is estimated as KB per second times duration.
            // With a cap of 150000: 200 s at 637 gives 127400, so the high tier is used; 300 s
            // gives 191100, so the 720 tier is tried instead.
            if (minBytesRateFor1080P * mTotalSec < MAX_FILE_SIZE_KB) {
                if (mVideoWidth * mVideoHeight > VIDEO_WIDTH_1080P * VIDEO_HEIGHT_1080P) {
                    float scale = (mVideoWidth < mVideoHeight ? mVideoWidth : mVideoHeight) / (float) VIDEO_HEIGHT_1080P;

                    outWidth = (long) (mVideoWidth / scale);
                    outHeight = (long) (mVideoHeight / scale);
                } else {
                    outWidth = mVideoWidth;
                    outHeight = mVideoHeight;
                }
            } else if (minBytesRateFor720P * mTotalSec < MAX_FILE_SIZE_KB) {
                outBitRate = BIT_RATE_FOR_720P;

                if (mVideoWidth * mVideoHeight > VIDEO_WIDTH_720P * VIDEO_HEIGHT_720P) {
                    // Same shorter-side rule with VIDEO_HEIGHT_720P. Example: 1920x1080 has more
                    // area than 1080x720, scale = 1080 / 720 = 1.5, and the output is 1280x720.
                    float scale = (mVideoWidth < mVideoHeight ? mVideoWidth : mVideoHeight) / (float) VIDEO_HEIGHT_720P;

                    outWidth = (long) (mVideoWidth / scale);
                    outHeight = (long) (mVideoHeight / scale);
                } else {
                    outWidth = mVideoWidth;
                    outHeight = mVideoHeight;
                }
            } else {
                // 标清码率压缩后仍超过大小上限
                setStatus(CompressVideoStatus.ERROR_SIZE_TOO_LARGE);
                return;
            }
        }

        // The output keeps the input's file name inside the temporary directory. The command's -y
        // option overwrites any file already there.
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        mCmprsdFilePath = getTempDir() + "/" + fileName;
        doCompressVideo(path, mCmprsdFilePath, outWidth, outHeight, outBitRate);
    }

    // 取消压缩
    public void cancel() {
        // Acts only during status 3. The status is set to -1 before the native quit, so the later
        // onEnd sees that the status is no longer 3 and does not report finished or error over the
        // cancel.
        Log.d(TAG, "FFmpegKit cancel");
        if (mStatus == CompressVideoStatus.STATUS_COMPRESSING) {
            try {
                setStatus(CompressVideoStatus.STATUS_USER_CANCEL);

                quit();
                if (mCompressThread != null) {
                    mCompressThread.interrupt();
                }
            } catch (Exception e) {
                Log.d(TAG, "FFmpegKit cancel Exception " + e.toString());
            }
        }
    }

    // FFmpeg 接口
    public static native int run(String[] cmd);

    // 关闭
    public static native int quit();

    // 压缩
    public void doCompressVideo(final String inPath, final String outPath, final long w, final long h, final int bitRate) {
        // Returns at once. The command is built and started on a new thread, and the result
        // arrives through setStatus.
        logParams();

        // 路径先做 base64 编码，避免按空格拆分命令时被截断，拆分后再解码
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder(10);

                // The paths are base64-encoded with NO_WRAP, which adds no line breaks and uses no
                // spaces. A path with spaces therefore stays one token when the command is split
                // on spaces below, and it is decoded back afterwards.
                String inPath_base64 = new String(Base64.encode(inPath.getBytes(), Base64.NO_WRAP)); //base64
                String outPath_base64 = new String(Base64.encode(outPath.getBytes(), Base64.NO_WRAP)); //base64

                // "ffmpeg" becomes element 0 of the argument array, the program-name slot that an
                // ffmpeg-style main expects.
                sb.append("ffmpeg ");
                sb.append("-y");
                sb.append(" ");
                sb.append("-i");
                sb.append(" ");
                sb.append(MAGIC_BASE64.concat(inPath_base64));
                sb.append(" ");

                // 有直压命令时优先使用
                if (DIRECT_COMPRESS_COMMAND != null && DIRECT_COMPRESS_COMMAND.length() > 5) {
                    sb.append(DIRECT_COMPRESS_COMMAND);
                    sb.append(" ");
                } else {
                    // Example with the defaults: "-s 1920x1080 -b 5100k -vcodec h264 -c:a copy
                    // -c:s copy". Audio and subtitle streams are copied without re-encoding.
                    sb.append("-s " + w + "x" + h + " -b " + bitRate + "k -vcodec h264 -c:a copy -c:s copy");
                    sb.append(" ");
                }

                sb.append(MAGIC_BASE64.concat(outPath_base64));
                sb.append(" ");
                Log.d(TAG_LOGCAT, "FFmpeg 命令行 " + sb.toString());
                // String.split drops the trailing empty string, so the final space adds no token.
                // Two spaces in a row inside DIRECT_COMPRESS_COMMAND would still produce an empty
                // argument.
                String cmds[] = sb.toString().split(" ");
                for (int i=0;i<cmds.length;i++){
                    String s = cmds[i];
                    if (s.startsWith(MAGIC_BASE64)){
                        try {
                            // If decoding throws, the token is passed on still carrying the
                            // prefix.
                            cmds[i] = new String(Base64.decode(s.substring(MAGIC_BASE64.length()),Base64.NO_WRAP));
                        }catch (Exception e){

                        }
                    }
                }

                // Set on this worker thread just before execution starts, which is the point where
                // updateProgressTime begins to report percentages.
                setStatus(CompressVideoStatus.STATUS_COMPRESSING);
                execute(cmds, new KitInterface() {
                    @Override
                    public void onStart() {
                        Log.d(TAG_LOGCAT, "FFmpeg 命令行开始执行了...");
                    }

                    @Override
                    public void onProgress(int progress) {
                        Log.d(TAG_LOGCAT, "done com" + "FFmpeg 命令行执行进度..." + progress);
                    }

                    @Override
                    public void onEnd(int status) {
                        Log.d(TAG_LOGCAT, "FFmpeg 命令行执行完成... mStatus: " + mStatus);

                        // Only a run still in status 3 ends here, so a cancel that already set -1 is
                        // not overwritten. A nonzero exit of the encoder is reported as -10.
                        if (mStatus == CompressVideoStatus.STATUS_COMPRESSING) {
                            setStatus(status == 0 ? CompressVideoStatus.STATUS_FINISHED : CompressVideoStatus.UNKNOW_ERROR);
                        }
                    }
                });
            }
        };

        // mCompressThread is replaced on each call, so cancel() can interrupt only the most recent
        // one.
        mCompressThread = new Thread(runnable);
        mCompressThread.start();
    }

    /**
     * 回调方法
     *
     * @params error 錯誤代碼
     * @params data 回調数据
     * @params msg 回調消息
     * @return void
     */
    public void onCallback(final int error, final JSONObject data, final String msg) {
        // Wraps the event as {error, msg, data}. msg and data are left out when they are empty.
        // The JSON is base64-encoded so that its quotes cannot break the JavaScript string
        // literal, and the script does nothing unless window.ffmpegKit exists.
        try {
            JSONObject json = new JSONObject();
            json.put("error", error);

            if (msg != null && msg.length() > 0) {
                json.put("msg", msg);
            }
            if (data != null && data.length() > 0) {

                json.put("data", data);
            }

            AppHelper.callJsFun("if(window.ffmpegKit){window.ffmpegKit.callFromNative(\"" + new String(Base64.encode(json.toString().getBytes(), Base64.NO_WRAP)) + "\")}");
        } catch (Exception e) {
            Log.e(TAG, "ffmpegkit onCallback error: " + e.toString());
        }
    }

    /**
     * Runs the command synchronously. An Exception from run is logged and 0 is returned, the same
     * value as res's starting value, so the caller gets 0 in that case as well.
     */
    public static int execute(String[] cmds) {
        int res = 0;
        try {
            res = run(cmds);
        } catch (Exception e) {
            Log.d(TAG, "FFmpegKit execute Exception " + e.toString());
        }
        return res;
    }
    /**
     * Runs the command through an AsyncTask. doInBackground calls the native run, and its integer
     * result goes to onEnd. Without an explicit executor, AsyncTask.execute uses the default
     * serial executor, so tasks started this way run one after another.
     */
    public static void execute(String[] cmds, final KitInterface kitInterface) {
        new AsyncTask<String[], Integer, Integer>() {
            @Override
            protected void onPreExecute() {
                if (kitInterface != null)
                    kitInterface.onStart();
            }

            @Override
            protected Integer doInBackground(String[]... strings) {
                return FFmpegKit.run(strings[0]);
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                if (kitInterface != null)
                    kitInterface.onProgress(progress[0]);//进度回调的数据
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (kitInterface != null)
                    kitInterface.onEnd(result);//执行结束的返回状态回调
            }
        }.execute(cmds);
    }

    /**
     * Forwards an encoder time value to the shared instance's progress accounting.
     */
    public static void onProgress(int time) {
        getInstance().updateProgressTime(time);
    }

    /**
     * Clears the job state, then on the UI thread checks the media and camera permissions for the
     * running Android version. If they are already granted, it opens PickVideoActivity. Otherwise
     * it requests them and polls until it can either report NO_PERMISSION or open the picker.
     */
    public static void pick_video() {

        getInstance().reset();

        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final CocosBaseActivity act = (CocosBaseActivity) activity;

                final String[] PERMISSIONS;
                // API level 33 and above use the per-media-type read permissions; older versions
                // use the external-storage permissions.
                if (Build.VERSION.SDK_INT >= 33){
                    PERMISSIONS = new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_MEDIA_AUDIO,
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO,
                    };
                }else {
                    PERMISSIONS = new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    };
                }

                boolean lacksPermissions = PermissionsUtils.lacksPermissions(act, PERMISSIONS);
                Log.i("pridanex", "获取权限:"+lacksPermissions);
                // A new pick replaces the permission check of an earlier one still waiting.
                if (checkPermissionTimer != null) {
                    checkPermissionTimer.cancel();
                }
                if (lacksPermissions) {
                    Log.i("pridanex", "没有获取到权限啊");
                    PermissionsUtils.checkPermissions(act, PERMISSIONS);
                    // 实时监测权限获取状态
                    checkPermissionTimer = new Timer();
                    checkTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            boolean stillLacks = PermissionsUtils.lacksPermissions(activity, PERMISSIONS);
                            // While CocosBaseActivity.isForeground is false, a tick does nothing,
                            // so the decision waits until a check made with the activity in the
                            // foreground.
                            if (CocosBaseActivity.isForeground) {
                                if (stillLacks) {
                                    // Both the task and the timer are cancelled before the result
                                    // is reported, so each pick reports at most one outcome.
                                    checkTimerTask.cancel();
                                    checkPermissionTimer.cancel();
                                    // 还是没有获得权限
                                    FFmpegKit.getInstance().setStatus(CompressVideoStatus.NO_PERMISSION);
                                    // The timer runs on its own thread, so the dialog is posted
                                    // back to the UI thread.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            act.showMissingPermissionDialog("请点击 \"设置\"-\"权限\" -\"相机\"");
                                        }
                                    });
                                }else{
                                    checkTimerTask.cancel();
                                    checkPermissionTimer.cancel();
                                    FFmpegKit.getInstance().createCacheDir();

                                    // 获取到权限了
                                    Intent intent = new Intent();
                                    intent.setClass(activity, PickVideoActivity.class);
                                    try {
                                        // The status is set to 1 before the launch. If
                                        // startActivityForResult throws, the failure is only
                                        // logged and the status stays 1.
                                        FFmpegKit.getInstance().setStatus(CompressVideoStatus.STATUS_PICK_VIDEO);
                                        activity.startActivityForResult(intent, 0);
                                    }catch(Exception e){
                                        Log.v("pridanex-android", "Can not find:com.pridanex.cos.PickVideoActivity "+e);
                                    }
                                }
                            }
                        }
                    };
                    // 延迟500毫秒后每1秒检测一次
                    checkPermissionTimer.schedule(checkTimerTask, 500, 1000);
                }else {
                    // Same launch path as the polling task, used when every permission is already
                    // granted.
                    FFmpegKit.getInstance().createCacheDir();

                    // 获取到权限了
                    Intent intent = new Intent();
                    intent.setClass(activity, PickVideoActivity.class);
                    try {
                        FFmpegKit.getInstance().setStatus(CompressVideoStatus.STATUS_PICK_VIDEO);
                        activity.startActivityForResult(intent, 0);
                    }catch(Exception e){
                        Log.v("pridanex-android", "Can not find:com.pridanex.cos.PickVideoActivity "+e);
                    }
                }
            }
        });
    }

    public static void cancelTask() {
        getInstance().cancel();
    }

    public static void compressVideo(final String filePath) {
        getInstance().compress(filePath);
    }

    /**
     * 设置压缩参数
     *
     * @params maxSizeKb
     * @params bitRateForHD
     * @params videoWidthHD
     * @params videoHeightHD
     * @params bitRateForLD
     * @params videoWidthLD
     * @params videoHeightLD
     * @params directCommand
     * @params maxDuration
     * @params minDuration
     * @return void
     */
    static public void setCompressParamsMaxSizeKb(String maxSizeKb, String bitRateForHD, String videoWidthHD, String videoHeightHD,
                                                        String bitRateForLD, String videoWidthLD, String videoHeightLD, String directCommand, String maxDuration, String minDuration) {

        // Each string is parsed and assigned in order. Any parse failure calls resetParams, but
        // fields assigned before the failure that resetParams does not cover keep their new
        // values. Example: if minDuration is "abc", MAX_DURATION has already changed and stays
        // changed, while the sizes, bitrates and DIRECT_COMPRESS_COMMAND return to their defaults.
        try {
            MAX_FILE_SIZE_KB = Integer.parseInt(maxSizeKb);
            BIT_RATE_FOR_1080P = Integer.parseInt(bitRateForHD);
            VIDEO_WIDTH_1080P = Double.parseDouble(videoWidthHD);
            VIDEO_HEIGHT_1080P = Double.parseDouble(videoHeightHD);

            BIT_RATE_FOR_720P = Integer.parseInt(bitRateForLD);
            VIDEO_WIDTH_720P = Double.parseDouble(videoWidthLD);
            VIDEO_HEIGHT_720P = Double.parseDouble(videoHeightLD);
            DIRECT_COMPRESS_COMMAND = directCommand;
            MAX_DURATION = Integer.parseInt(maxDuration, 10);
            MIN_DURATION = Integer.parseInt(minDuration, 10);
        } catch (Exception e) {
            Log.d(TAG, "FFmpegKit.java setCompressParamsMaxSizeKb 出错了");
            resetParams();
        }
    }

    /**
     * Restores the defaults of the static field declarations for the size cap, both bitrates, both
     * resolution limits and the direct command. MAX_DURATION and MIN_DURATION are not touched.
     */
    static public void resetParams() {
        MAX_FILE_SIZE_KB = 150000;
        DIRECT_COMPRESS_COMMAND = null;
        BIT_RATE_FOR_1080P = 5100;
        VIDEO_WIDTH_1080P = 1920;
        VIDEO_HEIGHT_1080P = 1080;

        BIT_RATE_FOR_720P = 3100;
        VIDEO_WIDTH_720P = 1080;
        VIDEO_HEIGHT_720P = 720;
    }

    /**
     * Logs the limits in effect when a compression starts. The duration bounds are not included.
     */
    static public void logParams() {
        Log.d(TAG, "MAX_FILE_SIZE_KB: " + MAX_FILE_SIZE_KB + " DIRECT_COMPRESS_COMMAND: " + DIRECT_COMPRESS_COMMAND +
                " BIT_RATE_FOR_1080P: " + BIT_RATE_FOR_1080P + " VIDEO_WIDTH_1080P: " + VIDEO_WIDTH_1080P + " VIDEO_HEIGHT_1080P: " + VIDEO_HEIGHT_1080P +
                " BIT_RATE_FOR_720P: " + BIT_RATE_FOR_720P + " VIDEO_WIDTH_720P: " + VIDEO_WIDTH_720P + " VIDEO_HEIGHT_720P: " + VIDEO_HEIGHT_720P);
    }
}
