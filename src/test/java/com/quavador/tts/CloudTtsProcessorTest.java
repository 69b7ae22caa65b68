/*
 * Tests CloudTtsProcessor under Robolectric: a shadow AudioTrack listener counts the bytes played,
 * and the TtsListener counts completions and keeps the init status. One test plays an MP3 whole,
 * then feeds the same MP3 through a SynthesisListener in 1600-byte chunks and expects exactly
 * twice the bytes played. The other checks that release after a failed init ends the worker
 * thread.
 */
package com.quavador.tts;

import static org.junit.Assert.assertEquals;

import com.quavador.AIConfig;
import com.quavador.AIError;
import com.quavador.TestSupport;
import com.quavador.params2.BaseParams;
import com.quavador.params2.CloudTtsParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CloudTtsProcessorTest {

    /**
     * Bumped by onCompleted; the first test waits for it to reach 1, then 2.
     */
    int completed;
    volatile int played;
    Integer status;
    final TtsListener listener = new TtsListener() {
        public void onInit(int init) { status = init; }
        public void onSpeakReady() { }
        public void onCompleted() { completed++; }
        public void onError(AIError error) { }
        public void onProgress(int cur, int total, boolean finished) { }
    };

    @Test
    public void mp3ArrivingInChunksOf1600BytesPlaysToTheEnd() throws Exception {
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played += data.length;
        ShadowAudioTrack.addAudioDataListener(speaker);
        TestSupport.initSdk();
        CloudTtsProcessor processor = new CloudTtsProcessor();
        processor.init(listener, new AIConfig());
        TestSupport.await(() -> status != null, 5000);
        try {
            File saved = File.createTempFile("tts", ".mp3");
            // Only an unused path is wanted; the processor writes the MP3 there, and it is read
            // back below.
            saved.delete();
            CloudTtsParams params = new CloudTtsParams();
            params.setRefText("abcdefghijklmnop");
            params.setSavePath(saved.getPath());
            processor.speak(params);
            TestSupport.await(() -> completed == 1, 5000);
            int whole = played;
            byte[] mp3 = Files.readAllBytes(saved.toPath());

            // The same MP3 again, now in chunks of 1600 bytes; the stand-in sends no audio for a
            // recognition request.
            Method setCoreType = BaseParams.class.getDeclaredMethod("setCoreType", String.class);
            setCoreType.setAccessible(true);
            setCoreType.invoke(params, "cn.asr.rec");
            params.setSavePath(null);
            processor.speak(params);
            // A new inner instance bound to processor that feeds the current speak; the empty
            // array after the loop marks the end of the stream before completion is awaited.
            CloudTtsProcessor.SynthesisListener synthesis = processor.new SynthesisListener();
            // A 4000-byte MP3 would go as 1600, 1600 and 800 bytes, with the last chunk cut by
            // Math.min.
            for (int i = 0; i < mp3.length; i += 1600) {
                synthesis.onAudioData(Arrays.copyOfRange(mp3, i, Math.min(i + 1600, mp3.length)));
            }
            synthesis.onAudioData(new byte[0]);
            TestSupport.await(() -> completed == 2, 5000);

            // Chunked delivery must play exactly as many bytes as the whole file did.
            assertEquals(2 * whole, played);
        } finally {
            processor.release();
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
    }

    @Test
    public void releaseAfterAFailedInitEndsTheWorker() {
        TestSupport.initSdk();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        AIConfig config = new AIConfig();
        // A server list naming a missing file makes init report -1, as asserted below.
        config.setServerList(new String[] {"missing.bin"});
        CloudTtsProcessor processor = new CloudTtsProcessor();
        processor.init(listener, config);
        TestSupport.await(() -> status != null, 5000);
        processor.release();

        assertEquals(-1, (int) status);
        // Waits until no thread that is new since the snapshot is inside CloudTtsThread.run.
        TestSupport.await(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t ->
                !before.contains(t.getKey()) && Arrays.toString(t.getValue()).contains("CloudTtsThread.run")), 5000);
    }
}
