/*
 * Checks AICloudTTSEngine playback, timing, saving, stop, pause and resume, re-init after destroy,
 * and empty text. A shadow AudioTrack listener counts every PCM byte written and sleeps as long as
 * the bytes would take to play. Byte counts therefore measure sound: 3200 bytes are 100 ms, the
 * length each character of text is expected to take.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.quavador.AIError;
import com.quavador.TestSupport;
import com.quavador.export.listeners.AITTSListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AICloudTTSEngineTest {

    /** Listener events in order, e.g. "ready:t1", "completion:t1", "error:t1:72203". */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * The status from onInit; null until it arrives, and set back to null before a second init so
     * that initEngine waits for the new one.
     */
    Integer init;
    /** The furthest playback position reported by onProgress, in ms. */
    volatile int progress;
    /** PCM bytes played, and the tracks they were played on. */
    volatile int played;
    final List<AudioTrack> tracks = Collections.synchronizedList(new ArrayList<>());
    AICloudTTSEngine engine;

    /** Plays at real speed (16 kHz, 16 bit), as a device's blocking write does. */
    final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        played += data.length;
        tracks.add(track);
        try {
            // Sleeps one ms per 32 bytes, for example 100 ms for 3200 bytes, which holds the
            // engine's writes to real speed.
            Thread.sleep(data.length / 32);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    };

    @Before
    public void setUp() {
        // Attached before the engine exists, so no write goes uncounted.
        ShadowAudioTrack.addAudioDataListener(speaker);
        TestSupport.initSdk();
        engine = AICloudTTSEngine.createInstance();
    }

    @After
    public void tearDown() {
        // Destroyed before the listener is removed, so writes still under way are still counted.
        engine.destroy();
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    void initEngine() {
        engine.init(new AITTSListener() {
            public void onInit(int status) { init = status; }
            public void onReady(String tag) { events.add("ready:" + tag); }
            public void onCompletion(String tag) { events.add("completion:" + tag); }
            public void onError(String tag, AIError error) {
                // The stand-in refuses every licence check: 70925 comes at each init, untagged.
                if (error.getErrId() != 70925) {
                    events.add("error:" + tag + ":" + error.getErrId());
                }
            }
            public void onProgress(int currentTime, int allTime, boolean finished) {
                // Keeps the maximum, so a later report with a smaller time does not lower it.
                progress = Math.max(progress, currentTime);
            }
        });
        TestSupport.await(() -> init != null, 5000);
        assertEquals(0, (int) init);
    }

    int speak(String text, String tag) {
        int before = played;
        engine.speak(text, tag);
        TestSupport.await(() -> events.contains("completion:" + tag), 10000);
        // Counts only the bytes played since this call; events may already hold earlier tags, so
        // the wait is on this tag's completion.
        return played - before;
    }

    @Test
    public void speakPlaysTheTextsToneSavesItAndCompletesWithTheTag() throws Exception {
        File saved = File.createTempFile("tts", ".mp3");
        // Deleted so that the engine itself has to create the file at the save path.
        saved.delete();
        engine.setSavePath(saved.getPath());
        engine.setStreamType(AudioManager.STREAM_ALARM);
        initEngine();

        int two = speak("ab", "t1");
        int ten = speak("abcdefghij", "t2");

        assertEquals(Arrays.asList("ready:t1", "completion:t1", "ready:t2", "completion:t2"), events);
        // 100 ms (3200 bytes) a character; the MP3 encoder's delay and padding differ by < 1 frame
        assertEquals(8 * 3200, ten - two, 1152);
        // Two characters must play more than their 2 × 3200 = 6400 bytes.
        assertTrue(two > 2 * 3200);
        // The ten-character text runs 1000 ms, so progress must reach at least that.
        assertTrue(progress >= 1000);
        byte[] mp3 = Files.readAllBytes(saved.toPath());
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xF3}, Arrays.copyOf(mp3, 2));
        // Every track that played must carry the alarm stream set before init.
        for (AudioTrack track : tracks) {
            assertEquals(AudioManager.STREAM_ALARM, track.getAudioAttributes().getVolumeControlStream());
        }
    }

    @Test
    public void stopEndsPlaybackWithoutCompletionAndTheNextSpeakPlays() {
        initEngine();
        engine.speak("abcdefghijklmnopqrst", "long");
        TestSupport.await(() -> played > 0, 5000);
        engine.stop();
        // The bytes already played when stop returns. After this point, less than half of the
        // text's 20 × 3200 = 64000 bytes (that is, under 32000) may still play during the 1.5 s
        // settle.
        int atStop = played;
        TestSupport.settle(1500);

        // Only ready is recorded: a stopped text gets no completion.
        assertEquals(Arrays.asList("ready:long"), events);
        assertTrue(played - atStop < 20 * 3200 / 2);
        events.clear();
        // A new speak after stop plays in full, more than 3 × 3200 bytes.
        assertTrue(speak("abc", "next") > 3 * 3200);
        assertEquals(Arrays.asList("ready:next", "completion:next"), events);
    }

    @Test
    public void pauseHoldsPlaybackUntilResume() {
        initEngine();
        engine.speak("abcdefghij", "p");
        TestSupport.await(() -> played > 0, 5000);
        engine.pause();
        // The first 300 ms lets a write already under way finish before the count is taken.
        TestSupport.settle(300);
        int atPause = played;
        TestSupport.settle(1000);

        // Not one byte more in the next second, and no completion before resume.
        assertEquals(atPause, played);
        assertEquals(Arrays.asList("ready:p"), events);
        engine.resume();
        TestSupport.await(() -> events.contains("completion:p"), 10000);
    }

    @Test
    public void speakAfterDestroyAndInitAgainPlays() {
        initEngine();
        speak("a", "first");
        engine.destroy();
        init = null;
        initEngine();

        // After destroy and a new init, speak still plays more than 6400 bytes.
        assertTrue(speak("ab", "again") > 2 * 3200);
    }

    @Test
    public void emptyTextGivesError72203AndPlaysNothing() {
        initEngine();
        engine.speak("", "empty");
        TestSupport.settle(1000);

        // Empty text gives only error 72203 for its tag, with no ready, and no byte is written.
        assertEquals(Arrays.asList("error:empty:72203"), events);
        assertEquals(0, played);
    }
}
