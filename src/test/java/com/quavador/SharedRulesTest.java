/*
 * Pins rules that several parts of the SDK share: how AIError reads its code from JSON and how
 * AIResult.bundleResults types its payload. It also covers what JSONResultParser takes from a
 * result, that AIEngineConfig tolerates a null vad entry, that cloud TTS completes when its save
 * path cannot be opened, and which SpeechEventListener call each BaseProcessor message reaches.
 * The asynchronous tests poll with TestSupport.await.
 */
package com.quavador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavador.common.AIConstant;
import com.quavador.common.JSONResultParser;
import com.quavador.export.engines.AICloudTTSEngine;
import com.quavador.export.listeners.AITTSListener;
import com.quavador.speech.SpeechEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {

    @Test
    public void errorJsonIsReadFromTheRootOrTheResultIgnoringKeyCase() {
        // The code can sit at the root under errId, next to a recordId and the error text.
        assertEquals(70902, new AIError("{\"recordId\":\"r\",\"errId\":70902,\"error\":\"x\"}", "r").getErrId());
        // A capitalised ErrId still reads, so key case does not matter.
        assertEquals(41, new AIError("{\"ErrId\":41}", null).getErrId());
        // With no code at the root, the code is taken from the nested result object, here under
        // the key errorId.
        assertEquals(42, new AIError("{\"result\":{\"errorId\":42}}", null).getErrId());
        // toString carries the error text.
        assertTrue(new AIError("{\"errId\":1,\"error\":\"bad\"}", "id9").toString().contains("bad"));
    }

    @Test
    public void bundleResultsKeepsJsonAsTextAndAudioAsBytes() {
        byte[] json = "{\"eof\":1}".getBytes(StandardCharsets.UTF_8);
        // A JSON message comes back as a String made from the bytes, here the same text again.
        assertEquals("{\"eof\":1}", AIResult.bundleResults(AIConstant.AIENGINE_MESSAGE_TYPE_JSON, "r", json).getResultObject());
        byte[] audio = {1, 2, 3};
        // A binary message comes back as a byte[] with the same content.
        assertArrayEquals(audio, (byte[]) AIResult.bundleResults(AIConstant.AIENGINE_MESSAGE_TYPE_BIN, "r", audio).getResultObject());
    }

    @Test
    public void resultParserReadsEofAndText() {
        JSONResultParser last = new JSONResultParser("{\"eof\":1,\"result\":{\"rec\":\"hello\",\"conf\":1.0}}");
        assertEquals(1, last.getEof());
        assertEquals("hello", last.getRec());
        // With no eof key, getEof gives 0.
        assertEquals(0, new JSONResultParser("{\"result\":{\"rec\":\"he\"}}").getEof());
    }

    @Test
    public void engineConfigWithoutAVadObjectParsesTheRestAndTakesVadSettings() {
        // The vad entry is null, yet parsing goes on and still finds cloud.server.
        AIEngineConfig config = new AIEngineConfig(TestSupport.initSdk(), "{\"vad\":null,\"cloud\":{\"server\":\"ws://s\"}}");
        // The VAD setters are called although no vad object was parsed; the test passes only if
        // they do not throw.
        config.setSpeechLowSeek(3);
        config.setStrip(true);
        assertEquals("ws://s", config.getServer());
    }

    @Test
    public void cloudTtsWithASavePathThatCannotBeOpenedStillCompletes() throws Exception {
        TestSupport.initSdk();
        // This is a regular file, so the save path below names a file inside a file and cannot be
        // opened.
        File notADirectory = File.createTempFile("tts", ".tmp");
        notADirectory.deleteOnExit();
        List<String> calls = new CopyOnWriteArrayList<>();
        AICloudTTSEngine engine = AICloudTTSEngine.createInstance();
        engine.setSavePath(notADirectory.getPath() + "/saved.mp3");
        engine.init(new AITTSListener() {
            public void onInit(int status) { calls.add("init"); }
            public void onReady(String tag) { }
            public void onCompletion(String tag) { calls.add("completion"); }
            public void onError(String tag, AIError error) { }
            public void onProgress(int currentTime, int allTime, boolean finished) { }
        });
        TestSupport.await(() -> calls.contains("init"), 5000);
        engine.speak("ab", "t");
        // The only check is that onCompletion still comes within 10 s despite the failed save;
        // otherwise the await fails.
        TestSupport.await(() -> calls.contains("completion"), 10000);
        engine.destroy();
    }

    @Test
    public void processorMessagesReachTheMatchingListenerCalls() {
        List<String> calls = new ArrayList<>();
        BaseProcessor processor = new BaseProcessor();
        processor.initBase(new SpeechEventListener() {
            public void onBegin() { calls.add("begin"); }
            public void onReady() { calls.add("ready"); }
            public void onEnd() { calls.add("end"); }
            public void onResult(AIResult result) { calls.add("result"); }
            public void onVolumeChanged(float volume) { calls.add("volume " + volume); }
            public void onError(AIError error) { calls.add("error " + error.getErrId()); }
            public void onClose() { calls.add("close"); }
            public void onCancel() { calls.add("cancel"); }
            public void onAudioData(byte[] buff) { calls.add("audio " + buff.length); }
            public void onStop() { calls.add("stop"); }
            public void onState(int state) { calls.add("state " + state); }
        }, RuntimeEnvironment.getApplication(), "test");
        // The expected list, matched by position, pins the routing. MSG_INIT with 0 reaches
        // onState(0), READY_FOR_SPEECH reaches onBegin, BEGINNING_OF_SPEECH reaches onReady,
        // RMS_CHANGED reaches onVolumeChanged and BUFFER_RECEIVED reaches onAudioData with the
        // array. Then NOT_ONE_SHOT reaches onClose, WAKEUP_STOPPED reaches onCancel and
        // RECORDER_RELEASED reaches onStop.
        processor.sendMessage(BaseProcessor.ProcessorMessage.MSG_INIT, 0);
        processor.sendMessage(BaseProcessor.ProcessorMessage.MSG_READY_FOR_SPEECH, null);
        processor.sendMessage(BaseProcessor.ProcessorMessage.MSG_BEGINNING_OF_SPEECH, null);
        processor.sendMessage(BaseProcessor.ProcessorMessage.MSG_RMS_CHANGED, 3f);
        processor.sendMessage(BaseProcessor.ProcessorMessage.MSG_BUFFER_RECEIVED, new byte[2]);
        processor.sendMessage(BaseProcessor.ProcessorMessage.MSG_END_OF_SPEECH, null);
        processor.sendMessage(BaseProcessor.ProcessorMessage.MSG_RESULTS, new AIResult());
        processor.sendMessage(BaseProcessor.ProcessorMessage.MSG_ERROR, new AIError(70904));
        processor.sendMessage(BaseProcessor.ProcessorMessage.MSG_NOT_ONE_SHOT, null);
        processor.sendMessage(BaseProcessor.ProcessorMessage.MSG_WAKEUP_STOPPED, null);
        processor.sendMessage(BaseProcessor.ProcessorMessage.MSG_RECORDER_RELEASED, null);
        // await runs the main looper until eleven calls, one per message, have arrived, so
        // delivery that is posted rather than immediate is covered too.
        TestSupport.await(() -> calls.size() == 11, 2000);
        assertEquals(List.of("state 0", "begin", "ready", "volume 3.0", "audio 2", "end", "result",
                "error 70904", "close", "cancel", "stop"), calls);
    }
}
