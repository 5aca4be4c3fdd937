package com.pridanex.qrcode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.pridanex.AppHelper;
import com.pridanex.base.R;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * The QR scanner QRCodeTool.scan starts: shows the camera preview and decodes its frames (NV21)
 * until a text matches the SCAN_FILTER extra (a regular expression; null or empty takes any
 * text), hands that text to QRCodeTool.onScanResult and finishes. Other texts keep it scanning.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final long VIBRATE_DURATION = 200L;

    public static volatile CaptureActivity _instance = null;

    private final MultiFormatReader multiFormatReader = new MultiFormatReader();
    private String scanFilter;
    private SurfaceHolder surfaceHolder;
    private boolean hasSurface = false;
    private Camera camera;
    private Camera.Size previewSize;

    /** The live scanner, or null. */
    public static CaptureActivity getInstance() {
        return _instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _instance = this;
        setContentView(R.layout.capture_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        scanFilter = getIntent().getStringExtra("SCAN_FILTER");
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        multiFormatReader.setHints(hints);

        surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (_instance == this) {
            _instance = null;
        }
        super.onDestroy();
    }

    /**
     * The preview starts at once; while the surface is not yet created it has no display, which
     * surfaceCreated then sets (Camera allows that once after startPreview).
     */
    private void openCamera() {
        try {
            camera = Camera.open();
            if (camera == null) {
                throw new RuntimeException("no back-facing camera");
            }
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            previewSize = camera.getParameters().getPreviewSize();
            // Portrait display only: the frames keep the sensor's landscape rows, which QR decoding does not mind.
            camera.setDisplayOrientation(90);
            if (hasSurface) {
                camera.setPreviewDisplay(surfaceHolder);
            }
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(AppHelper.appTag, "CaptureActivity can not open the camera: " + e);
            closeCamera();
            finish();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.e(AppHelper.appTag, "CaptureActivity preview display: " + e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        int width = previewSize.width;
        int height = previewSize.height;
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        Result rawResult;
        try {
            rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return; // no QR code in this frame
        } finally {
            multiFormatReader.reset();
        }
        String text = rawResult.getText();
        if (scanFilter == null || scanFilter.isEmpty() || text.matches(scanFilter)) {
            handleDecode(rawResult, null);
        }
    }

    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            // The beep plays once, as the scanner closes: the player goes when it has played.
            mediaPlayer.release();
        }
    };

    /**
     * Beeps (the notification sound, when the ringer is on) and vibrates, stops the frames,
     * hands the text to QRCodeTool and finishes. No thumbnail is made: barcode is null.
     */
    public void handleDecode(final Result rawResult, Bitmap barcode) {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            MediaPlayer mediaPlayer = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(beepListener);
                mediaPlayer.start();
            }
        }
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VIBRATE_DURATION);

        closeCamera();
        QRCodeTool.onScanResult(rawResult.getText());
        finish();
    }
}
