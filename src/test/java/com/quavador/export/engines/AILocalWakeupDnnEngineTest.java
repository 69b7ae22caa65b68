/*
 * Tests AILocalWakeupDnnEngine across five behaviours. A fed or recorded word wakes the engine,
 * which then stops; a word under its threshold does not wake it; a restart keeps listening;
 * destroy returns while a wakeup is being delivered; and the echo canceller path works. start()
 * builds, inits and starts an engine for the given words and thresholds, events keeps each
 * callback as text, and tearDown destroys whatever engine is left and turns echo off.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavador.AIError;
import com.quavador.QuavaDor;
import com.quavador.TestSupport;
import com.quavador.export.listeners.AILocalWakeupDnnListener;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AILocalWakeupDnnEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = new CopyOnWriteArrayList<>();
    private AILocalWakeupDnnEngine engine;

    private final AILocalWakeupDnnListener listener = new AILocalWakeupDnnListener() {
        public void onInit(int status) { events.add("init " + status); }
        public void onError(AIError error) { events.add("error " + error.getErrId()); }
        public void onWakeup(String recordId, double confidence, String word) {
            // Entries read "wakeup <word> <confidence> <flag>", where the flag is true when a
            // record id came with the wakeup; the tests expect confidence 0.9.
            events.add("wakeup " + word + " " + confidence + " " + !recordId.isEmpty());
        }
        public void onBufferReceived(byte[] buffer) { events.add("buffer"); }
        public void onWakeupEngineStopped() { events.add("stopped"); }
        public void onReadyForSpeech() { events.add("ready"); }
        public void onRmsChanged(float rmsdB) { }
        public void onRecorderReleased() { events.add("released"); }
    };

    @After
    public void tearDown() {
        if (engine != null) {
            engine.destroy();
        }
        QuavaDor.setEchoEnable(false);
    }

    /** Makes, inits and starts an engine listening for words at the given thresholds. */
    private void start(boolean customFeed, String[] words, float[] thresholds) throws Exception {
        TestSupport.initSdk();
        engine = AILocalWakeupDnnEngine.createInstance();
        // An empty temporary file serves as the resource.
        engine.setResBinPath(tmp.newFile().getAbsolutePath());
        engine.setUseCustomFeed(customFeed);
        engine.setWords(words);
        // Thresholds pair with words by index.
        engine.setThreshold(thresholds);
        engine.init(listener);
        TestSupport.await(() -> events.contains("init 0"), 5000);
        // The refused licence (70925) reaches the processor after init; it drops it only until start.
        TestSupport.await(() -> ShadowLog.getLogsForTag("WakeupProcessor").stream()
                .anyMatch(log -> log.msg.contains("70925")), 5000);
        engine.start();
    }

    private void feed(byte[] audio) {
        // Feeds 3200-byte chunks of 100 ms each; speech("kai deng") is 35208 bytes, so it goes in
        // as eleven full chunks and one chunk of 8 bytes.
        for (int i = 0; i < audio.length; i += 3200) {
            engine.feedData(Arrays.copyOfRange(audio, i, Math.min(audio.length, i + 3200)));
        }
    }

    @Test
    public void fedAudioWithTheWordWakesUpThenStops() throws Exception {
        start(true, new String[]{"ni hao xiao le", "kai deng"}, new float[]{0.5f, 0.5f});
        feed(TestSupport.speech("kai deng"));
        TestSupport.await(() -> events.contains("stopped"), 5000);
        assertTrue(events.contains("buffer"));
        assertEquals(1, events.stream().filter(e -> e.startsWith("wakeup")).count());
        // The wakeup entry must come before stopped.
        assertTrue(events.indexOf("wakeup kai deng 0.9 true") < events.indexOf("stopped"));
    }

    @Test
    public void aWordBelowItsThresholdOrSilenceDoesNotWakeUpUntilTheWordAfterARestart() throws Exception {
        // 0.95 lies above the 0.9 confidence these tests see, so the first word must not wake the
        // engine, while kai deng at 0.5 does.
        start(true, new String[]{"ni hao xiao le", "kai deng"}, new float[]{0.95f, 0.5f});
        feed(TestSupport.speech("ni hao xiao le"));
        // 32000 bytes are one second of silence.
        feed(new byte[32000]);
        TestSupport.settle(1500);
        assertFalse(events.stream().anyMatch(e -> e.startsWith("wakeup") || e.startsWith("error")));
        // stop and then start begin a new session, in which kai deng wakes the engine.
        engine.stop();
        engine.start();
        feed(TestSupport.speech("kai deng"));
        TestSupport.await(() -> events.contains("wakeup kai deng 0.9 true"), 5000);
    }

    @Test
    public void aRestartRightAfterAWakeupKeepsListening() throws Exception {
        start(true, new String[]{"kai deng"}, new float[]{0.5f});
        feed(TestSupport.speech("kai deng"));
        TestSupport.await(() -> events.contains("wakeup kai deng 0.9 true"), 5000);
        engine.stop();
        engine.start();
        // One second passes between the restart and the feeding, so the second wakeup has to come
        // after an idle restart.
        TestSupport.settle(1000);
        feed(TestSupport.speech("kai deng"));
        TestSupport.await(() -> events.stream().filter(e -> e.startsWith("wakeup")).count() == 2, 5000);
    }

    @Test
    public void destroyWhileAWakeupIsDeliveredReturns() throws Exception {
        // Repeated five times to meet different timings of delivery against destroy.
        for (int i = 0; i < 5; i++) {
            events.clear();
            ShadowLog.clear();
            start(true, new String[]{"kai deng"}, new float[]{0.5f});
            // The raw 8 bytes, with no silence around them, go in one call, and destroy follows at
            // once.
            engine.feedData("kai deng".getBytes(StandardCharsets.UTF_8));
            Thread destroy = new Thread(engine::destroy);
            // Cleared so that tearDown does not destroy this engine a second time.
            engine = null;
            destroy.setDaemon(true);
            destroy.start();
            destroy.join(5000);
            assertFalse("destroy hung on try " + i, destroy.isAlive());
        }
    }

    @Test
    public void theMicrophoneWakesUpAndIsReleased() throws Exception {
        TestSupport.microphone(TestSupport.speech("kai deng"));
        start(false, new String[]{"kai deng"}, new float[]{0.5f});
        // Both the stop and the recorder's release must arrive within 8 s.
        TestSupport.await(() -> events.contains("stopped") && events.contains("released"), 8000);
        assertTrue(events.contains("ready"));
        assertTrue(events.contains("wakeup kai deng 0.9 true"));
    }

    @Test
    public void fedAudioPassesTheEchoCancellerWhenEchoIsOn() throws Exception {
        QuavaDor.setEchoEnable(true);
        // An empty file serves as the echo config; tearDown turns echo back off.
        QuavaDor.setEchoCfgFile(tmp.newFile("echo.cfg").getAbsolutePath());
        start(true, new String[]{"kai deng"}, new float[]{0.5f});
        feed(TestSupport.speech("kai deng"));
        TestSupport.await(() -> events.contains("stopped"), 5000);
        assertTrue(events.contains("wakeup kai deng 0.9 true"));
    }
}
