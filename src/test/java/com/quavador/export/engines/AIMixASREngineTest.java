/*
 * Drives AIMixASREngine through its custom feed. init builds an engine on empty temporary net and
 * res files, then waits for init and for the licence-check error. Each test then starts sessions,
 * feeds speech bytes from TestSupport and reads callbacks, results and error codes off the shared
 * RecognitionEvents. tearDown destroys the engine and resets the static echo flag after every
 * test.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quavador.AIResult;
import com.quavador.QuavaDor;
import com.quavador.TestSupport;
import com.quavador.common.JSONResultParser;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AIMixASREngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set only by init, which every test calls first, since tearDown destroys it unconditionally.
     */
    private AIMixASREngine engine;
    private final RecognitionEvents events = new RecognitionEvents();

    @After
    public void tearDown() {
        engine.destroy();
        // Echo is a static QuavaDor setting, so it is turned off here or the next test would start
        // with it on.
        QuavaDor.setEchoEnable(false);
    }

    /** A custom-feed engine, inited; the refused licence check reports 70925 once init is done. */
    private void init(boolean vad) throws Exception {
        TestSupport.initSdk();
        engine = AIMixASREngine.createInstance();
        engine.setNetBin(tmp.newFile("net.bin").getAbsolutePath());
        engine.setResBin(tmp.newFile("res.bin").getAbsolutePath());
        engine.setUseCustomFeed(true);
        engine.setVadEnable(vad);
        engine.init(events);
        events.awaitInit();
        TestSupport.await(() -> events.errors.contains(70925), 5000);
        // Cleared so that each test's assertions on errors see only what its own sessions report.
        events.errors.clear();
    }

    @Test
    public void audioThroughEchoAndVadComesBackMergedAndDestroyEndsEveryWorker() throws Exception {
        // Workers alive before the test, so the final wait checks only for threads this test
        // started.
        Set<Thread> before = RecognitionEvents.workers(false);
        QuavaDor.setEchoEnable(true);
        QuavaDor.setEchoCfgFile(tmp.newFile("aec.bin").getAbsolutePath());
        init(true);

        engine.start();
        // Arrays.copyOf keeps the first 9920 bytes, zero-padding if the clip is shorter. That is
        // enough to raise begin, and the session is then cancelled mid-utterance.
        engine.feedData(Arrays.copyOf(TestSupport.speech("call my father"), 9600 + 320));
        TestSupport.await(() -> events.names.contains("begin"), 5000);
        engine.cancel();
        TestSupport.settle(300);
        // A cancelled session must deliver no last result.
        assertNull(events.last);
        events.names.clear();

        engine.start();
        engine.feedData(TestSupport.speech("call my mother"));
        TestSupport.await(() -> events.last != null, 5000);
        assertEquals("call my mother", events.rec());
        // The list must match exactly, so a ready or notOneShot callback in this session would
        // fail it.
        assertEquals(Arrays.asList("begin", "end", "results"), events.names);
        assertTrue(events.errors.isEmpty());

        engine.destroy();
        // Passes once every remaining worker already existed before, so destroy must end the ASR,
        // VAD and echo threads it started.
        TestSupport.await(() -> before.containsAll(RecognitionEvents.workers(false)), 2000);
    }

    @Test
    public void aMergeRuleGetsTheLocalResultFirstAndItsAnswerIsReported() throws Exception {
        init(false);
        // Local only, so the rule is expected to get null for the cloud.
        engine.setUseCloud(false);
        AIResult[] seen = new AIResult[2];
        AIResult answer = new AIResult();
        answer.setLast(true);
        answer.setResultObject("{\"result\":{\"rec\":\"chosen\"}}");
        engine.setMergeRule((local, cloud) -> {
            seen[0] = local;
            seen[1] = cloud;
            return answer;
        });

        engine.start();
        engine.feedData(TestSupport.speech("next song"));
        engine.stopRecording();
        TestSupport.await(() -> events.last != null, 5000);
        // assertSame: the listener must get the rule's own object, not an equal one.
        assertSame(answer, events.last);
        assertEquals("next song", new JSONResultParser(seen[0].getResultObject().toString()).getRec());
        assertNull(seen[1]);
    }

    @Test
    public void whenTheCloudNeverAnswersAConfidentLocalResultWinsElse70910() throws Exception {
        init(false);
        // Each session below ends on this 300 ms wait.
        engine.setWaitCloudTimeout(300);

        // The cloud is switched on only after start, so it is stopped and waited for but was never
        // asked: it never answers.
        engine.setUseCloud(false);
        engine.start();
        engine.setUseCloud(true);
        engine.feedData(TestSupport.speech("good morning"));
        engine.stopRecording();
        TestSupport.await(() -> events.last != null, 5000);
        assertEquals("good morning", events.rec());
        assertTrue(events.errors.isEmpty());

        events.last = null;
        engine.setUseCloud(false);
        engine.start();
        engine.setUseCloud(true);
        // 16000 zero bytes give no local recognition, so the timeout leaves nothing to report and
        // 70910 is the only error.
        engine.feedData(new byte[16000]);
        engine.stopRecording();
        TestSupport.await(() -> !events.errors.isEmpty(), 5000);
        assertEquals(Collections.singletonList(70910), events.errors);
        assertNull(events.last);
    }

    @Test
    public void aCloudErrorWithNothingRecognisedLocallyIsReportedAndItsTimeoutEndsNoLaterSession() throws Exception {
        init(false);
        engine.setWaitCloudTimeout(1000);
        // An unknown core type makes the cloud side answer with an error.
        engine.setCoreType("no.such.core");

        engine.start();
        engine.feedData(new byte[16000]);
        engine.stopRecording();
        TestSupport.await(() -> !events.errors.isEmpty(), 5000);
        TestSupport.settle(300);
        // 60004: the stand-in's answer to a core type it does not know.
        assertEquals(Collections.singletonList(60004), events.errors);
        assertNull(events.last);

        engine.setCoreType("cn.dlg.ita");
        engine.start();
        // One second is as long as the previous session's cloud wait, so a timer left over from it
        // would fire inside this session.
        TestSupport.settle(1000);
        engine.feedData(TestSupport.speech("good night"));
        engine.stopRecording();
        TestSupport.await(() -> events.last != null, 5000);
        assertEquals("good night", events.rec());
        // Still the single 60004: no late timeout error was added during the second session.
        assertEquals(Collections.singletonList(60004), events.errors);
    }
}
