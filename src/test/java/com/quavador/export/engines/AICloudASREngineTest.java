package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.TestSupport;
import com.quavador.common.JSONResultParser;
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.export.listeners.AISdsListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AICloudASREngineTest {

    /** What a listener of the cloud engines hears, in order (callbacks come on the main looper). */
    static final class Events implements AIDialogListener, AISdsListener {
        final List<String> names = new ArrayList<>();
        final List<Integer> errors = new ArrayList<>();
        Integer init;
        AIResult last;
        float maxRms;

        public void onInit(int status) { init = status; }
        public void onError(AIError error) { errors.add(error.getErrId()); }
        public void onResults(AIResult result) { if (result.isLast()) { last = result; names.add("results"); } }
        public void onReadyForSpeech() { names.add("ready"); }
        public void onBeginningOfSpeech() { names.add("begin"); }
        public void onEndOfSpeech() { names.add("end"); }
        public void onRmsChanged(float rmsdB) { maxRms = Math.max(maxRms, rmsdB); }
        public void onBufferReceived(byte[] buffer) { }
        public void onRecorderReleased() { }
        public void onNotOneShot() { names.add("notOneShot"); }

        String rec() {
            return new JSONResultParser(last.getResultObject().toString()).getRec();
        }

        void awaitInit() {
            TestSupport.await(() -> init != null, 5000);
            assertEquals(0, (int) init);
            // each worker handles the licence error (70925) it posted at init just after onInit;
            // a session started before that would be ended by it
            TestSupport.settle(100);
        }
    }

    /** Live threads running a recognition, VAD or echo worker loop. */
    static Set<Thread> workers() {
        Set<Thread> found = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().matches("com\\.quavador\\.(asr\\.AsrThread|vad\\.VadThread|aec\\.AecThread)")) {
                    found.add(thread);
                }
            }
        });
        return found;
    }

    @Test
    public void customFeedPhraseComesBackAsRecAfterStopRecording() {
        TestSupport.initSdk();
        AICloudASREngine engine = AICloudASREngine.createInstance();
        engine.setUseCustomFeed(true);
        engine.setVadEnable(false);
        Events events = new Events();
        engine.init(events);
        events.awaitInit();

        engine.start();
        engine.feedData(TestSupport.speech("turn on the light"));
        engine.stopRecording();
        TestSupport.await(() -> events.last != null, 5000);
        assertEquals("turn on the light", events.rec());
        assertTrue(events.errors.isEmpty());
        engine.destroy();
    }

    @Test
    public void microphoneSpeechEndStopsTheSessionByItself() {
        TestSupport.initSdk();
        TestSupport.microphone(TestSupport.speech("open the window"));
        AICloudASREngine engine = AICloudASREngine.createInstance();
        Events events = new Events();
        engine.init(events);
        events.awaitInit();

        engine.start();
        TestSupport.await(() -> events.last != null, 5000);
        assertEquals("open the window", events.rec());
        assertEquals(Arrays.asList("ready", "begin", "end", "results"), events.names);
        assertTrue(events.maxRms > 0);
        assertTrue(events.errors.isEmpty());
        engine.destroy();
    }

    @Test
    public void silenceGivesNoSpeechTimeoutAndLongAudioTheMaximumSpeechTime() {
        TestSupport.initSdk();
        TestSupport.microphone(new byte[0]);
        AICloudASREngine quiet = AICloudASREngine.createInstance();
        quiet.setNoSpeechTimeOut(500);
        Events events = new Events();
        quiet.init(events);
        events.awaitInit();
        quiet.start();
        TestSupport.await(() -> !events.errors.isEmpty(), 5000);
        assertEquals(Arrays.asList(70904), events.errors);
        TestSupport.settle(300);
        assertNull(events.last);
        quiet.destroy();

        AICloudASREngine endless = AICloudASREngine.createInstance();
        endless.setVadEnable(false);
        endless.setMaxSpeechTimeS(1);
        Events events2 = new Events();
        endless.init(events2);
        events2.awaitInit();
        endless.start();
        TestSupport.await(() -> !events2.errors.isEmpty(), 5000);
        assertEquals(Arrays.asList(70905), events2.errors);
        TestSupport.settle(300);
        assertNull(events2.last);
        endless.destroy();
    }

    /** Runs destroy on a thread of its own, failing if it has not ended within 5 s. */
    static void destroyInTime(Runnable destroy) throws InterruptedException {
        Thread thread = new Thread(destroy);
        thread.setDaemon(true);
        thread.start();
        thread.join(5000);
        assertFalse("destroy blocked", thread.isAlive());
    }

    @Test
    public void cancelDropsTheSessionAndDestroyNeverBlocks() throws InterruptedException {
        TestSupport.initSdk();
        Set<Thread> before = workers();
        AICloudASREngine engine = AICloudASREngine.createInstance();
        engine.setUseCustomFeed(true);
        Events events = new Events();
        engine.init(events);
        events.awaitInit();

        engine.start();
        engine.feedData(Arrays.copyOf(TestSupport.speech("first words"), 9600 + 11 + 3200));
        TestSupport.await(() -> events.names.contains("begin"), 5000);
        engine.cancel();
        TestSupport.settle(500);
        assertNull(events.last);
        assertFalse(events.names.contains("end"));

        engine.start();
        engine.feedData(TestSupport.speech("second words"));
        TestSupport.await(() -> events.last != null, 5000);
        assertEquals("second words", events.rec());

        // destroy while the VAD worker is busy with fed audio
        engine.start();
        for (int i = 0; i < 50; i++) {
            engine.feedData(TestSupport.speech("more words"));
        }
        destroyInTime(engine::destroy);

        // destroy while the recognition worker is busy with the stop of a long session
        AICloudASREngine noVad = AICloudASREngine.createInstance();
        noVad.setUseCustomFeed(true);
        noVad.setVadEnable(false);
        Events events2 = new Events();
        noVad.init(events2);
        events2.awaitInit();
        noVad.start();
        for (int i = 0; i < 50; i++) {
            noVad.feedData(TestSupport.speech("more words"));
        }
        noVad.stopRecording();
        destroyInTime(noVad::destroy);
        TestSupport.await(() -> before.containsAll(workers()), 2000);
    }
}
