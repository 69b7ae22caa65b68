/*
 * Exercises AICloudASREngine through RecognitionEvents: fed audio closed by stopRecording,
 * microphone audio closed by voice detection, the no-speech and maximum-speech errors, cancel
 * followed by a new session, and destroy while workers are busy. Every engine is created, inited
 * and awaited with awaitInit before start. Results are read from events after await has run the
 * main looper.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavador.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AICloudASREngineTest {

    @Test
    public void customFeedPhraseComesBackAsRecAfterStopRecording() {
        TestSupport.initSdk();
        AICloudASREngine engine = AICloudASREngine.createInstance();
        engine.setUseCustomFeed(true);
        // With voice detection off nothing ends the session by itself; the stopRecording below is
        // what yields the result.
        engine.setVadEnable(false);
        RecognitionEvents events = new RecognitionEvents();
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
        // Installed before the engine starts, so its recorder reads the sample and then silence.
        TestSupport.microphone(TestSupport.speech("open the window"));
        AICloudASREngine engine = AICloudASREngine.createInstance();
        RecognitionEvents events = new RecognitionEvents();
        engine.init(events);
        events.awaitInit();

        engine.start();
        TestSupport.await(() -> events.last != null, 5000);
        assertEquals("open the window", events.rec());
        // There is no stopRecording here: the 800 ms of trailing silence lets voice detection end
        // the session, which is why end comes before results.
        assertEquals(Arrays.asList("ready", "begin", "end", "results"), events.names);
        assertTrue(events.maxRms > 0);
        assertTrue(events.errors.isEmpty());
        engine.destroy();
    }

    @Test
    public void silenceGivesNoSpeechTimeoutAndLongAudioTheMaximumSpeechTime() {
        TestSupport.initSdk();
        // With an empty sample the recorder reads only zeros, so no speech ever starts.
        TestSupport.microphone(new byte[0]);
        AICloudASREngine quiet = AICloudASREngine.createInstance();
        // With a 500 ms no-speech limit the silence yields exactly error 70904; the 300 ms settle
        // then checks that no result follows late.
        quiet.setNoSpeechTimeOut(500);
        RecognitionEvents events = new RecognitionEvents();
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
        // The silent microphone from above still applies; with detection off and a 1 s limit the
        // session yields 70905 and no result.
        endless.setMaxSpeechTimeS(1);
        RecognitionEvents events2 = new RecognitionEvents();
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
        // A daemon thread, so a destroy that never returns cannot keep the JVM alive after the
        // assertion fails.
        thread.setDaemon(true);
        thread.start();
        thread.join(5000);
        assertFalse("destroy blocked", thread.isAlive());
    }

    @Test
    public void cancelDropsTheSessionAndDestroyNeverBlocks() throws InterruptedException {
        TestSupport.initSdk();
        // The worker threads seen before any engine exists; the final await requires every thread
        // reported then to be among these, so no new worker outlives destroy.
        Set<Thread> before = RecognitionEvents.workers(false);
        AICloudASREngine engine = AICloudASREngine.createInstance();
        engine.setUseCustomFeed(true);
        RecognitionEvents events = new RecognitionEvents();
        engine.init(events);
        events.awaitInit();

        engine.start();
        // This feeds 300 ms of silence, the 11 bytes of "first words" and only 3200 bytes (100 ms)
        // of the trailing silence.
        engine.feedData(Arrays.copyOf(TestSupport.speech("first words"), 9600 + 11 + 3200));
        TestSupport.await(() -> events.names.contains("begin"), 5000);
        // Cancelled after begin; the 500 ms settle then shows that neither a result nor an end
        // arrives.
        engine.cancel();
        TestSupport.settle(500);
        assertNull(events.last);
        assertFalse(events.names.contains("end"));

        // The same engine takes a new session after cancel and returns the second phrase.
        engine.start();
        engine.feedData(TestSupport.speech("second words"));
        TestSupport.await(() -> events.last != null, 5000);
        assertEquals("second words", events.rec());

        // destroy while the VAD worker is busy with fed audio
        engine.start();
        // Fifty samples of 35210 bytes each, about 55 s of audio, are queued before destroy.
        for (int i = 0; i < 50; i++) {
            engine.feedData(TestSupport.speech("more words"));
        }
        destroyInTime(engine::destroy);

        // destroy while the recognition worker is busy with the stop of a long session
        AICloudASREngine noVad = AICloudASREngine.createInstance();
        noVad.setUseCustomFeed(true);
        noVad.setVadEnable(false);
        RecognitionEvents events2 = new RecognitionEvents();
        noVad.init(events2);
        events2.awaitInit();
        noVad.start();
        for (int i = 0; i < 50; i++) {
            noVad.feedData(TestSupport.speech("more words"));
        }
        noVad.stopRecording();
        destroyInTime(noVad::destroy);
        // Waits up to 2 s for the threads of both engines to end.
        TestSupport.await(() -> before.containsAll(RecognitionEvents.workers(false)), 2000);
    }
}
