/*
 * Tests AILocalASREngine in three cases: fed audio without voice detection, the microphone with
 * detection, and a resource that cannot be found. Each engine comes from engine(), which points
 * its model files at empty temporary files before init.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavador.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AILocalASREngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AILocalASREngine engine(boolean customFeed, boolean vad) throws Exception {
        TestSupport.initSdk();
        AILocalASREngine engine = AILocalASREngine.createInstance();
        // Empty files are enough here; only their paths are given to the engine.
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
        RecognitionEvents events = new RecognitionEvents();
        engine.init(events);
        events.awaitInit();

        engine.start();
        engine.feedData(TestSupport.speech("stop the music"));
        // Cancelled without stopRecording, so the first phrase never yields a result, which the
        // 300 ms settle checks.
        engine.cancel();
        TestSupport.settle(300);
        assertNull(events.last);

        // A second session on the same engine returns the second phrase.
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
        RecognitionEvents events = new RecognitionEvents();
        engine.init(events);
        events.awaitInit();

        engine.start();
        // There is no stopRecording: the trailing silence lets detection end the session.
        TestSupport.await(() -> events.last != null, 5000);
        assertEquals("open the door", events.rec());
        assertEquals(Arrays.asList("ready", "begin", "end", "results"), events.names);
        assertTrue(events.errors.isEmpty());
        engine.destroy();
    }

    @Test
    public void aResourceMissingFromTheAssetsFailsInitWith70920() throws Exception {
        AILocalASREngine engine = engine(true, false);
        // A bare name missing from the assets; init must report status -1 and error 70920, and no
        // result may come.
        engine.setResBin("missing_res.bin");
        RecognitionEvents events = new RecognitionEvents();
        engine.init(events);
        TestSupport.await(() -> events.errors.contains(70920), 5000);
        assertEquals(-1, (int) events.init);
        assertNull(events.last);
        engine.destroy();
    }
}
