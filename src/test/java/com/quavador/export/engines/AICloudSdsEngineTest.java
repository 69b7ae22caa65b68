/*
 * Checks that AICloudSdsEngine, with echo cancelling on and fed audio, returns the phrase. It must
 * end the session on detected speech end without stopRecording and report begin, end and results
 * in that order.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;

import com.quavador.QuavaDor;
import com.quavador.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AICloudSdsEngineTest {

    /**
     * The echo settings are set on QuavaDor itself, so they are put back after every test.
     */
    @After
    public void echoOff() {
        QuavaDor.setEchoEnable(false);
        QuavaDor.setEchoCfgFile("");
    }

    @Test
    public void fedSpeechPassesEchoCancellingAndVadEndStopsTheSession() throws Exception {
        TestSupport.initSdk();
        // An empty file serves as the echo config; only its path is passed on.
        File echoCfg = File.createTempFile("echo", ".cfg");
        echoCfg.deleteOnExit();
        QuavaDor.setEchoEnable(true);
        QuavaDor.setEchoCfgFile(echoCfg.getAbsolutePath());
        AICloudSdsEngine engine = AICloudSdsEngine.createInstance();
        engine.setUseCustomFeed(true);
        RecognitionEvents events = new RecognitionEvents();
        engine.init(events);
        events.awaitInit();

        engine.startWithRecording();
        engine.feedData(TestSupport.speech("play some music"));
        TestSupport.await(() -> events.last != null, 5000);
        assertEquals("play some music", events.rec());
        // The list has no ready entry, unlike the microphone tests of AICloudASREngine.
        assertEquals(Arrays.asList("begin", "end", "results"), events.names);
        assertEquals(0, events.errors.size());
        engine.destroy();
    }
}
