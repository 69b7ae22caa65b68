package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.TestSupport;
import com.quavador.common.JSONResultParser;
import com.quavador.export.listeners.AIASRListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AILocalASREngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What an AIASRListener hears, in order (callbacks come on the main looper). */
    static final class Events implements AIASRListener {
        final List<String> names = new CopyOnWriteArrayList<>();
        final List<Integer> errors = new CopyOnWriteArrayList<>();
        volatile Integer init;
        volatile AIResult last;

        public void onInit(int status) { init = status; }
        public void onError(AIError error) { errors.add(error.getErrId()); }
        public void onResults(AIResult result) { if (result.isLast()) { last = result; names.add("results"); } }
        public void onReadyForSpeech() { names.add("ready"); }
        public void onBeginningOfSpeech() { names.add("begin"); }
        public void onEndOfSpeech() { names.add("end"); }
        public void onRmsChanged(float rmsdB) { }
        public void onBufferReceived(byte[] buffer) { }
        public void onRecorderReleased() { }
        public void onNotOneShot() { names.add("notOneShot"); }

        String rec() {
            return new JSONResultParser(last.getResultObject().toString()).getRec();
        }

        void awaitInit() {
            TestSupport.await(() -> init != null, 5000);
            assertEquals(0, (int) init);
            // At init every worker posts the refused licence check (70925) to its own queue; a
            // session started before they have all handled it would be torn down by it.
            TestSupport.await(() -> workers(true).isEmpty(), 5000);
        }
    }

    /** Live recognition, VAD and echo worker threads; with busyOnly, those not idle in their queue. */
    static Set<Thread> workers(boolean busyOnly) {
        Set<Thread> found = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            String frames = Arrays.toString(stack);
            if (frames.matches("(?s).*com\\.quavador\\.(asr\\.AsrThread|vad\\.VadThread|aec\\.AecThread)\\.run.*")
                    && !(busyOnly && frames.contains("MessageQueue.dequeue"))) {
                found.add(thread);
            }
        });
        return found;
    }

    private AILocalASREngine engine(boolean customFeed, boolean vad) throws Exception {
        TestSupport.initSdk();
        AILocalASREngine engine = AILocalASREngine.createInstance();
        engine.setNetBin(tmp.newFile("net.bin").getAbsolutePath());
        engine.setResBin(tmp.newFile("res.bin").getAbsolutePath());
        engine.setVadResource(tmp.newFile("vad.bin").getAbsolutePath());
        engine.setUseCustomFeed(customFeed);
        engine.setVadEnable(vad);
        return engine;
    }

    @Test
    public void customFeedWithoutVadGivesThePhraseAfterStopRecordingButNotAfterCancel() throws Exception {
        AILocalASREngine engine = engine(true, false);
        Events events = new Events();
        engine.init(events);
        events.awaitInit();

        engine.start();
        engine.feedData(TestSupport.speech("stop the music"));
        engine.cancel();
        TestSupport.settle(300);
        assertNull(events.last);

        engine.start();
        engine.feedData(TestSupport.speech("play some music"));
        engine.stopRecording();
        TestSupport.await(() -> events.last != null, 5000);
        assertEquals("play some music", events.rec());
        assertTrue(events.errors.isEmpty());
        engine.destroy();
    }

    @Test
    public void microphoneWithVadEndsTheSessionAtTheEndOfSpeech() throws Exception {
        TestSupport.microphone(TestSupport.speech("open the door"));
        AILocalASREngine engine = engine(false, true);
        Events events = new Events();
        engine.init(events);
        events.awaitInit();

        engine.start();
        TestSupport.await(() -> events.last != null, 5000);
        assertEquals("open the door", events.rec());
        assertEquals(Arrays.asList("ready", "begin", "end", "results"), events.names);
        assertTrue(events.errors.isEmpty());
        engine.destroy();
    }

    @Test
    public void aResourceMissingFromTheAssetsFailsInitWith70920() throws Exception {
        AILocalASREngine engine = engine(true, false);
        engine.setResBin("missing_res.bin");
        Events events = new Events();
        engine.init(events);
        TestSupport.await(() -> events.errors.contains(70920), 5000);
        assertEquals(-1, (int) events.init);
        assertNull(events.last);
        engine.destroy();
    }
}
