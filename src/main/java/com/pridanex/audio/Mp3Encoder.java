/*
 * Captures PCM audio from the microphone with AudioRecord on a background thread and encodes it to
 * MP3 through native LAME functions from the mp3lame library. setSettings stores the format and
 * calls the native init. start opens capture and the output file on a new thread and runs a loop
 * that reads, encodes and writes. stop, pause and restore only flip volatile flags that the loop
 * polls. Progress and failures are posted as the MSG_ constants to the Handler given to setHandle.
 * The native functions are static and take no encoder handle, so one native encoder serves all
 * instances, and close is called when each recording thread ends.
 */
package com.pridanex.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Mp3编码处理类
 *
 */
public class Mp3Encoder {
    // 线程消息
    public static final int MSG_REC_STARTED = 0x1;
    /**
     * Positive values report progress and negative values report errors; the receiving Handler
     * switches on them.
     */
    public static final int MSG_REC_STOPPED = 0x2;
    public static final int MSG_REC_PAUSE = 0x3;
    public static final int MSG_REC_RESTORE = 0x4;
    public static final int MSG_REC_WORKING = 0x5;

    // 线程错误
    public static final int MSG_ERROR_GET_MIN_BUFFERSIZE = -0x1;
    public static final int MSG_ERROR_CREATE_FILE = -0x2;
    public static final int MSG_ERROR_REC_START = -0x3;
    public static final int MSG_ERROR_AUDIO_RECORD = -0x4;
    public static final int MSG_ERROR_AUDIO_ENCODE = -0x5;
    public static final int MSG_ERROR_WRITE_FILE = -0x6;
    public static final int MSG_ERROR_CLOSE_FILE = -0x7;

    /**
     * AudioFormat constants chosen in setSettings from channel and bitDepth; the loop compares
     * against them to decide on 8-bit widening and stereo splitting.
     */
    private int bitFormat;
    private int channelFormat;

    private String mDir = null;
    /**
     * Set on the recording thread at start and read by getFilePath, including from the Handler
     * after MSG_REC_STOPPED.
     */
    private String mFilePath = null;
    private int sampleRate = 44100;
    private int bitDepth = 16;
    private int channel = 1;
    /**
     * Holds the LAME quality level, which is the caller's value divided by ten.
     */
    private int quality = 5;

    /**
     * Cleared by stop on another thread and polled by the loop; volatile so the loop sees the
     * change.
     */
    private volatile boolean isRecording = false;
    private volatile boolean isPause = false;
    private Handler handler = null;
    /**
     * Level from the latest read: 0 or more, and 1 for silence or an empty read.
     */
    private int mVolume = 1;

    /**
     * 加载lib库
     */
    static {
        try {
            // Loads libmp3lame.so when the class is first used, before any native method can be
            // called.
            System.loadLibrary("mp3lame");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * As the loop treats it, the result is the number of MP3 bytes written to mp3buf, 0 when
     * nothing is ready yet, or negative on error; size counts samples per channel.
     */
    public static native int encode(short[] lin, short[] rin, int size, byte[] mp3buf);

    /**
     * Writes the frames LAME still holds into mp3buf; its result is handled the same way as
     * encode's.
     */
    public static native int flush(byte[] mp3buf);

    /**
     * Both callers pass the same value as input and output rate, so no resampling is asked for.
     */
    public static native void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate, int quality);

    public native static void close();

    public Mp3Encoder() {
    }

    /**
     * quality is divided by ten with integer division, so 50 gives level 5 and 59 also gives 5.
     * channel 1 selects mono capture and any other value stereo; bitDepth below 16 selects 8-bit
     * PCM.
     */
    public void setSettings(int sampleRate, int channel, int bitDepth, int quality) {

        this.sampleRate = sampleRate;
        this.quality = quality / 10;
        this.channel = channel;
        this.bitDepth = bitDepth;
        this.channelFormat = channel == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        this.bitFormat = bitDepth >= 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        final int mp3Bitrate = 128;  // 固定使用 128kbps
        

        init(sampleRate, channel, sampleRate, mp3Bitrate, this.quality);
    }

    public void start(final String dir, final String filename) {
        // Ignored while a loop is running.
        if (isRecording) return;
        Log.d("pridanex", "[Mp3Encoder] 开始录音，参数: sampleRate=" + sampleRate
                + ", channel=" + channel + ", bitDepth=" + bitDepth
                + ", quality=" + quality + ", mp3Bitrate=128");
        new Thread() {
            @Override
            public void run() {
                File dirFile = new File(dir);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }

                // Built with the same concatenation as AudioRecorder's _outPath, so dir needs a
                // trailing separator.
                mFilePath = dir + filename + ".mp3";

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                // Each of these checks ends the thread when a stop came before capture began; none
                // of them sends a message.
                if (!AudioRecorder.getInstance()._recording ) {
                    return;
                }

                // getMinBufferSize returns a negative error value when the rate and format cannot
                // be used.
                int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelFormat, bitFormat);
                if (minBufferSize < 0) {
                    if (handler != null) {
                        handler.sendEmptyMessage(MSG_ERROR_GET_MIN_BUFFERSIZE);
                    }
                    return;
                }
                if (!AudioRecorder.getInstance()._recording ) {
                    return;
                }
                // 创建 AudioRecord，如果失败尝试回退采样率
                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelFormat, bitFormat, minBufferSize);
                
                // When the requested rate fails, the recorder is released and rebuilt at 22050 Hz
                // with the same channel and bit format, and LAME is reinitialised to encode at
                // that rate.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.e("pridanex", "[Mp3Encoder] AudioRecord 初始化失败，尝试回退到 22050Hz");
                    audioRecord.release();
                    
                    // 回退到 22050Hz
                    int fallbackSampleRate = 22050;
                    int fallbackBufferSize = AudioRecord.getMinBufferSize(fallbackSampleRate, channelFormat, bitFormat);
                    if (fallbackBufferSize <= 0) {
                        Log.e("pridanex", "[Mp3Encoder] 回退采样率缓冲区计算失败");
                        if (handler != null) {
                            handler.sendEmptyMessage(MSG_ERROR_REC_START);
                        }
                        return;
                    }
                    
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, fallbackSampleRate, channelFormat, bitFormat, fallbackBufferSize);
                    
                    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        Log.e("pridanex", "[Mp3Encoder] 回退采样率也失败");
                        if (handler != null) {
                            handler.sendEmptyMessage(MSG_ERROR_REC_START);
                        }
                        return;
                    }
                    
                    // 重新初始化 LAME 编码器使用新采样率
                    init(fallbackSampleRate, channel, fallbackSampleRate, 128, quality);
                    Log.d("pridanex", "[Mp3Encoder] 使用回退采样率 " + fallbackSampleRate + "Hz 成功");
                }
                
                Log.d("pridanex", "[Mp3Encoder] AudioRecord 初始化成功，实际采样率=" + audioRecord.getSampleRate());
                // A stop during setup releases the recorder here without writing or reporting
                // anything.
                if (!AudioRecorder.getInstance()._recording ) {
                    isRecording = false;
                    audioRecord.release();
                    return;
                }
                // buffer 长度
                short[] buffer = new short[minBufferSize];
                // 8-bit PCM is read into buffer8 and widened into buffer. encode takes the channels
                // apart, so a stereo buffer is split into left and right.
                byte[] buffer8 = new byte[minBufferSize];
                short[] left = new short[minBufferSize / 2];
                short[] right = new short[minBufferSize / 2];
                // Sized as 1.25 times the sample count plus 7200 bytes: for minBufferSize 3528
                // this is 7200 + 3528 * 2 * 1.25 = 16020 bytes.
                byte[] mp3buffer = new byte[(int) (7200 + (minBufferSize * 2 * 1.25))];

                FileOutputStream output = null;
                try {
                    // Opened in append mode, so recording to an existing name adds to the end of
                    // that file instead of replacing it.
                    output = new FileOutputStream(new File(mFilePath), true);
                } catch (FileNotFoundException e) {
                    audioRecord.release();
                    if (handler != null) {
                        handler.sendEmptyMessage(MSG_ERROR_CREATE_FILE);
                    }
                    return;
                }

                // isRecording becomes true only once the file is open; after this, stop ends the
                // loop.
                isRecording = true;
                isPause = false;

                try {
                    try {
                        audioRecord.startRecording();
                    } catch (IllegalStateException e) {
                        if (handler != null) {
                            handler.sendEmptyMessage(MSG_ERROR_REC_START);
                        }
                        return;
                    }
                    try {
                        if (handler != null) {
                            handler.sendEmptyMessage(MSG_REC_STARTED);
                        }
                        boolean paused = false;// 暂停标志
                        while (isRecording) {
                            // While paused nothing is read or encoded; the loop keeps checking
                            // isPause and sends MSG_REC_PAUSE once per pause.
                            if (isPause) {
                                if (!paused) {
                                    paused = true;
                                    handler.sendEmptyMessage(MSG_REC_PAUSE);
                                }

                                continue;
                            }

                            // 恢复录音
                            if (paused) {
                                // MSG_REC_RESTORE is sent once, on the first pass after isPause is
                                // cleared.
                                paused = false;
                                handler.sendEmptyMessage(MSG_REC_RESTORE);
                            }
                            // 读取录音数据
                            int bufferRead = bitFormat == AudioFormat.ENCODING_PCM_8BIT ? audioRecord.read(buffer8, 0, minBufferSize) : audioRecord.read(buffer, 0, minBufferSize);
                            // 8-bit samples are unsigned: subtracting 128 centres them and the
                            // shift scales them to 16-bit range, so 0xFF becomes (255 - 128) << 8
                            // = 32512 and 0x00 becomes -32768.
                            for (int i = 0; bitFormat == AudioFormat.ENCODING_PCM_8BIT && i < bufferRead; i++) {
                                buffer[i] = (short) (((buffer8[i] & 0xff) - 128) << 8);
                            }
                            // 得到当前音量
                            long v = 0;
                            // Each square is at most 2^30, so it fits in an int before being added
                            // to the long sum. The sum covers the bufferRead samples just read.
                            for (int i = 0; i < bufferRead; i++) {
                                v += buffer[i] * buffer[i];
                            }
                            double temp = v / (double) bufferRead;
                            // temp is the mean square. For 1024 samples all equal to 1000, temp is
                            // 1000000, log10 gives 6, and 6 * 10 * 1024 / 32768 - 1 = 0.875, so
                            // mVolume becomes 0. Silence gives log10(0), negative infinity, and an
                            // empty read gives NaN; both fail the test below and give 1.
                            double volume = Math.log10(temp) * 10 * bufferRead / 32768 - 1;
                            if(volume > 0) {
                                mVolume = (int)Math.abs(volume);
                            }else{
                                mVolume = 1;
                            }

                            // 出错时结束录音循环
                            if (bufferRead < 0) {
                                // A negative read ends the thread with MSG_ERROR_AUDIO_RECORD, and
                                // the finally blocks still release the recorder and close the
                                // file; a zero read just tries again.
                                if (handler != null) {
                                    handler.sendEmptyMessage(MSG_ERROR_AUDIO_RECORD);
                                }
                                return;
                            } else if (bufferRead == 0) {
                                continue;
                            } else {
                                // A stereo buffer holds left and right samples in turn, and encode counts
                                // samples per channel. A mono buffer is passed as both inputs, and LAME
                                // reads only the left one.
                                for (int i = 0; channelFormat == AudioFormat.CHANNEL_IN_STEREO && i < bufferRead / 2; i++) {
                                    // For example, samples L0 R0 L1 R1 L2 R2 give left L0 L1 L2,
                                    // right R0 R1 R2 and a per-channel count of 3.
                                    left[i] = buffer[2 * i];
                                    right[i] = buffer[2 * i + 1];
                                }
                                int encodeResult = channelFormat == AudioFormat.CHANNEL_IN_STEREO ? encode(left, right, bufferRead / 2, mp3buffer) : encode(buffer, buffer, bufferRead, mp3buffer);
                                if (encodeResult < 0) {
                                    if (handler != null) {
                                        handler.sendEmptyMessage(MSG_ERROR_AUDIO_ENCODE);
                                    }
                                    return;
                                } else if (encodeResult == 0) {
                                    continue;
                                } else {
                                    try {
                                        // Only the bytes produced by this call are written; each
                                        // write is followed by MSG_REC_WORKING, which drives the
                                        // volume callbacks in AudioRecorder.
                                        output.write(mp3buffer, 0, encodeResult);
                                        if (handler != null) {
                                            handler.sendEmptyMessage(MSG_REC_WORKING);
                                        }
                                    } catch (Exception e) {
                                        if (handler != null) {
                                            handler.sendEmptyMessage(MSG_ERROR_WRITE_FILE);
                                        }
                                        return;
                                    }
                                }

                            }
                        }

                        // Reached only after stop ends the loop; the frames LAME still holds are
                        // written before the file is closed.
                        int flushResult = flush(mp3buffer);
                        if (flushResult < 0) {
                            if (handler != null) {
                                handler.sendEmptyMessage(MSG_ERROR_AUDIO_ENCODE);
                            }
                            return;
                        }
                        if (flushResult != 0) {
                            try {
                                output.write(mp3buffer, 0, flushResult);
                            } catch (Exception e) {
                                if (handler != null) {
                                    handler.sendEmptyMessage(MSG_ERROR_WRITE_FILE);
                                }
                                return;
                            }
                        }
                        try {
                            output.close();
                        } catch (IOException e) {
                            if (handler != null) {
                                handler.sendEmptyMessage(MSG_ERROR_CLOSE_FILE);
                            }
                            return;
                        }
                    } finally {
                        // This always runs, even after a return, so the microphone is
                        // released. Closing the stream again has no effect once it is already
                        // closed.
                        audioRecord.stop();
                        // Releases the microphone for every exit from the inner block, whether the
                        // file was finished normally or an error returned early.
                        audioRecord.release();
                        try {
                            output.close();
                        } catch (IOException e) {
                            if (handler != null) {
                                handler.sendEmptyMessage(MSG_ERROR_CLOSE_FILE);
                            }
                        }
                    }
                } finally {
                    // Runs on every exit once the file is open, including a failed startRecording:
                    // it releases the native encoder through close and clears isRecording so start
                    // can run again.
                    close();
                    isRecording = false;
                    try {
                        output.close();
                    } catch (IOException e) {
                        if (handler != null) {
                            handler.sendEmptyMessage(MSG_ERROR_CLOSE_FILE);
                        }
                    }
                }
                // This is reached only when the loop ends by stop. The early returns above,
                // including those after an error, skip it, so an error is reported once.
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_REC_STOPPED);
                }
            }
        }.start();
    }

    public void stop() {
        // Only clears the flag; the loop notices on its next pass, flushes and closes the file,
        // then posts MSG_REC_STOPPED.
        isRecording = false;
    }

    public void pause() {
        // Takes effect between reads; the loop stops reading and encoding until restore clears the
        // flag.
        isPause = true;
    }

    public void restore() {
        isPause = false;
    }

    /**
     * 获取是否录音状态
     *
     * @return
     */
    public boolean isRecording() {
        return this.isRecording;
    }

    /**
     * 获取是否暂停状态
     *
     * @return
     */
    public boolean isPaus() {
        // Reports not paused whenever no loop is running, even if isPause is still set.
        if (!isRecording) return false;

        return this.isPause;
    }

    /**
     * 获取录音文件路径
     *
     * @return
     */
    public String getFilePath() {
        // Null until a recording thread has built the path.
        return mFilePath;
    }

    /**
     * 获取当前音量
     *
     * @return
     */
    public int getVolume() {
        // Returns the level from the loop's latest read.
        return mVolume;
    }

    /**
     * 设置通知
     *
     * @param handler
     */
    public void setHandle(Handler handler) {
        // Set this before start so the recording thread's messages have a receiver.
        this.handler = handler;
    }
}
