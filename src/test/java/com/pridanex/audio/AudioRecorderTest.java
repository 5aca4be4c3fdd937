package com.pridanex.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pridanex.Start;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
    private static final String AR = "com.pridanex.audio.AudioRecorder.";

    @Test
    public void recordsMp3() throws Exception {
        // the microphone hears a 440 Hz tone, in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long n;
            @Override
            public int readInShortArray(short[] a, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++, n++) {
                    a[off + i] = (short) (8000 * Math.sin(n * 2 * Math.PI * 440 / 44100));
                }
                try {
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        Start.launch();
        Start.exec("grant android.permission.RECORD_AUDIO");
        String dir = Files.createTempDirectory("rec") + "/";
        StringBuilder out = new StringBuilder();
        out.append(Start.exec(AR + "regCallback(\"window.onRec\")"));
        out.append(Start.exec(AR + "setSettings(44100, 1, 16, 50)"));
        out.append(Start.exec(AR + "isHasPermission()"));
        out.append(Start.exec(AR + "record(\"" + dir + "\", \"a\")"));
        out.append(Start.exec("wait 1500"));
        out.append(Start.exec(AR + "stopRecord(false)"));
        for (int i = 0; i < 50 && !out.toString().contains("record_result"); i++) {
            out.append(Start.exec("wait 100"));
        }
        assertTrue(out.toString(), out.toString().contains("=> true"));
        assertTrue(out.toString().contains("JS: if(window.onRec){window.onRec('record_working',"));
        assertTrue(out.toString(), out.toString().contains("JS: if(window.onRec){window.onRec('record_result','" + dir + "a.mp3',0,0)}"));
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,sample_rate",
                "-of", "csv=p=0", dir + "a.mp3").redirectErrorStream(true).start();
        assertEquals("mp3,44100", new String(probe.getInputStream().readAllBytes()).trim());
        assertEquals(0, probe.waitFor());
    }

    @Test
    public void noPermissionNoRecording() throws Exception {
        Start.launch();
        String dir = Files.createTempDirectory("rec") + "/";
        Start.exec(AR + "regCallback(\"window.onRec\")");
        assertTrue(Start.exec(AR + "isHasPermission()").contains("=> false"));
        String out = Start.exec(AR + "record(\"" + dir + "\", \"b\")") + Start.exec("wait 300") + Start.exec("show");
        assertTrue(out, out.contains("录音"));
        assertFalse(out.contains("window.onRec("));
        assertFalse(new File(dir + "b.mp3").exists());
    }
}
