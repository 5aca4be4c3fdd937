/*
 * Wraps one Android TextToSpeech engine behind a lazily created shared instance. init shuts down
 * any previous engine and resets the status, then creates a new engine whose asynchronous onInit
 * sets the status to READY, LANG_NOT_SUPPORTED or FAILED. speak and getTTSStatus only read that
 * status. initCount ties each callback to the init call that created its engine.
 */
package com.pridanex.tts;

import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.pridanex.AppHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.Locale;

/**
 * Text to speech for the game: init(language, local) starts the engine and sets that language
 * once it is ready; speak(text) speaks while the state is TTS_STATUS_READY.
 */
public class TTSTool {
    public static final int TTS_STATUS_NOT_STARTED = 0;
    public static final int TTS_STATUS_READY = 1;
    public static final int TTS_STATUS_LANG_NOT_SUPPORTED = 2;
    public static final int TTS_STATUS_FAILED = 3;

    private static TTSTool instance;
    private TextToSpeech textToSpeech;
    /**
     * Volatile so a value written by the init callback is seen by whichever thread calls speak or
     * getTTSStatus.
     */
    private volatile int status = TTS_STATUS_NOT_STARTED;
    /**
     * Counts init calls; each callback compares the number it captured with this one.
     */
    private int initCount = 0;

    public static synchronized TTSTool getInstance() {
        if (instance == null) {
            instance = new TTSTool();
        }
        return instance;
    }

    public void init(String language, String local) {
        final Locale locale = new Locale(language, local);
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        // Without this reset, a READY left by the old engine would let speak reach the new engine
        // before it has initialised.
        status = TTS_STATUS_NOT_STARTED;
        // Two quick inits: the first callback holds 1 while initCount is 2, so it returns without
        // touching status.
        final int thisInit = ++initCount;
        textToSpeech = new TextToSpeech(Cocos2dxActivity.getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int initStatus) {
                // an engine replaced by a later init reports nothing
                if (thisInit != initCount) {
                    return;
                }
                if (initStatus != TextToSpeech.SUCCESS) {
                    Log.e(AppHelper.appTag, "TTS init failed: " + initStatus);
                    status = TTS_STATUS_FAILED;
                    return;
                }
                // thisInit matched initCount, so the field still holds the engine this call
                // created.
                int result = textToSpeech.setLanguage(locale);
                // Any other result, such as LANG_AVAILABLE or LANG_COUNTRY_AVAILABLE, counts as
                // ready.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e(AppHelper.appTag, "TTS language not supported: " + locale);
                    status = TTS_STATUS_LANG_NOT_SUPPORTED;
                } else {
                    status = TTS_STATUS_READY;
                }
            }
        });
    }

    public void speak(String text) {
        if (status != TTS_STATUS_READY) {
            Log.w(AppHelper.appTag, "TTS not ready (" + status + "), not speaking: " + text);
            return;
        }
        // QUEUE_FLUSH drops whatever is still queued or being spoken.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "pridanex_tts");
    }

    public int getTTSStatus() {
        return status;
    }
}
