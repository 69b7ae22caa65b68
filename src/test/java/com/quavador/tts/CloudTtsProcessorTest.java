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

@RunWith(RobolectricTestRunner.class)
public class CloudTtsProcessorTest {

    int completed;
    volatile int played;

    @Test
    public void mp3ArrivingInChunksOf1600BytesPlaysToTheEnd() throws Exception {
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played += data.length;
        ShadowAudioTrack.addAudioDataListener(speaker);
        TestSupport.initSdk();
        CloudTtsProcessor processor = new CloudTtsProcessor();
        Integer[] init = new Integer[1];
        processor.init(new TtsListener() {
            public void onInit(int status) { init[0] = status; }
            public void onSpeakReady() { }
            public void onCompleted() { completed++; }
            public void onError(AIError error) { }
            public void onProgress(int cur, int total, boolean playing) { }
        }, new AIConfig());
        TestSupport.await(() -> init[0] != null, 5000);
        try {
            File saved = File.createTempFile("tts", ".mp3");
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
            CloudTtsProcessor.SynthesisListener synthesis = processor.new SynthesisListener();
            for (int i = 0; i < mp3.length; i += 1600) {
                synthesis.onAudioData(Arrays.copyOfRange(mp3, i, Math.min(i + 1600, mp3.length)));
            }
            synthesis.onAudioData(new byte[0]);
            TestSupport.await(() -> completed == 2, 5000);

            assertEquals(2 * whole, played);
        } finally {
            processor.release();
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
    }
}
