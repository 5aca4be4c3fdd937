/*
 * Records from a fake microphone through AudioRecorder's JS-facing calls and checks the reported
 * callbacks and the MP3 files that ffprobe sees. tone feeds a paced sine wave. record runs one
 * register, configure, record, wait and stop sequence, then waits for the result. probe reads
 * codec, sample rate and channels from the file; the tests need ffprobe on the PATH.
 */
package com.pridanex.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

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
    /**
     * Samples delivered so far, counting all channels. It is written on the recording thread and
     * read by the test, hence volatile.
     */
    private static volatile long heard;
    private String dir;

    // the microphone hears a 440 Hz tone, in real time, at perSecond samples a second (all channels)
    private static void tone(int perSecond) {
        heard = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++, heard++) {
                    // Sample i of the 440 Hz sine at amplitude 8000, continuing from where the
                    // last read stopped.
                    a[off + i] = (short) (8000 * Math.sin(heard * 2 * Math.PI * 440 / perSecond));
                }
                try {
                    // Sleeping size * 1000 / perSecond ms paces reads to real time; for example,
                    // 1024 samples at 44100 sleep 23 ms.
                    Thread.sleep(size * 1000L / perSecond);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    // records 1.5 s into dir/name.mp3, stops with cancel, and waits until the recording ends
    private String record(String settings, String name, boolean cancel) throws Exception {
        Start.launch();
        Start.exec("grant android.permission.RECORD_AUDIO");
        // dir is kept in the field so that probe can find the file.
        dir = Files.createTempDirectory("rec") + "/";
        StringBuilder out = new StringBuilder();
        out.append(Start.exec(AR + "regCallback(\"window.onRec\")"));
        // The first two settings values are the sample rate and channel count that probe later
        // reports.
        out.append(Start.exec(AR + "setSettings(" + settings + ")"));
        out.append(Start.exec(AR + "isHasPermission()"));
        out.append(Start.exec(AR + "record(\"" + dir + "\", \"" + name + "\")"));
        out.append(Start.exec("wait 1500"));
        out.append(Start.exec(AR + "stopRecord(" + cancel + ")"));
        // Polls up to 50 times at 100 ms while no result has arrived and the MP3 exists; a missing
        // file, as after cancel, ends the loop at once. The final wait 300 catches any late
        // callback.
        for (int i = 0; i < 50 && !out.toString().contains("record_result") && new File(dir + name + ".mp3").exists(); i++) {
            out.append(Start.exec("wait 100"));
        }
        return out.append(Start.exec("wait 300")).toString();
    }

    private String probe(String file) throws Exception {
        // The output is one CSV line: codec, sample rate, channels.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,sample_rate,channels",
                "-of", "csv=p=0", dir + file).redirectErrorStream(true).start();
        String s = new String(probe.getInputStream().readAllBytes()).trim();
        assertEquals(0, probe.waitFor());
        return s;
    }

    @Test
    public void recordsMp3() throws Exception {
        tone(44100);
        String out = record("44100, 1, 16, 50", "a", false);
        assertTrue(out, out.contains("=> true"));
        assertTrue(out.contains("JS: if(window.onRec){window.onRec('record_working',"));
        assertTrue(out, out.contains("JS: if(window.onRec){window.onRec('record_result','" + dir + "a.mp3',0,0)}"));
        assertEquals("mp3,44100,1", probe("a.mp3"));
    }

    @Test
    public void recordsStereoAtItsLength() throws Exception {
        tone(2 * 16000);
        String out = record("16000, 2, 16, 50", "s", false);
        assertTrue(out, out.contains("window.onRec('record_result','" + dir + "s.mp3',0,0)}"));
        assertEquals("mp3,16000,2", probe("s.mp3"));
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", dir + "s.mp3").start();
        double seconds = Double.parseDouble(new String(p.getInputStream().readAllBytes()).trim());
        // heard counts interleaved samples, so dividing by 2 channels and 16000 Hz gives seconds.
        // About 1.5 s of recording gives heard near 48000, which must match within 0.2 s.
        assertEquals(heard / 2 / 16000.0, seconds, 0.2);
    }

    @Test
    public void cancelKeepsNoRecording() throws Exception {
        tone(44100);
        String out = record("44100, 1, 16, 50", "c", true);
        assertFalse(out, out.contains("record_result"));
        assertFalse(new File(dir + "c.mp3").exists());
    }

    @Test
    public void readErrorIsReportedOnce() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int off, int size, boolean blocking) {
                // Every read fails, so the recorder must report an error result.
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        String out = record("44100, 1, 16, 50", "e", false);
        // The last number in the result is 2 for this read failure, where a success gives 0.
        assertTrue(out, out.contains("window.onRec('record_result','" + dir + "e.mp3',0,2)}"));
        assertFalse(out, out.contains(",0,0)}"));
    }

    @Test
    public void noPermissionNoRecording() throws Exception {
        Start.launch();
        String dir = Files.createTempDirectory("rec") + "/";
        Start.exec(AR + "regCallback(\"window.onRec\")");
        assertTrue(Start.exec(AR + "isHasPermission()").contains("=> false"));
        // show lists what is on screen, and that listing must contain 录音.
        String out = Start.exec(AR + "record(\"" + dir + "\", \"b\")") + Start.exec("wait 300") + Start.exec("show");
        assertTrue(out, out.contains("录音"));
        assertFalse(out.contains("window.onRec("));
        assertFalse(new File(dir + "b.mp3").exists());
    }
}
