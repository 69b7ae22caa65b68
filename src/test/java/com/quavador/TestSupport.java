/*
 * Test helpers: initSdk starts the SDK with fixed keys, await and settle run the main looper while
 * polling, speech builds a padded sample, and microphone makes shadowed AudioRecords play it.
 * Tests call initSdk first and install microphone before an engine opens its recorder.
 */
package com.quavador;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: SDK init, waiting on the main looper, and test audio (16 kHz mono PCM16).
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Context initSdk() {
        Context context = RuntimeEnvironment.getApplication();
        QuavaDor.init(context, "test-app-key", "test-secret-key");
        return context;
    }

    /**
     * Runs the main looper until done holds, failing after timeoutMs.
     */
    public static void await(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before the deadline, so a condition that is already true
        // returns at once without running the looper.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs tasks posted to the main looper on this thread, so listener calls posted there
            // are delivered; the 10 ms sleep gives other threads time to work between polls.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Lets the main looper run for ms, for checking that something does not happen.
     */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition turns true after ms, and the timeout adds 1000 ms of slack, so settle(300)
        // runs the looper for about 300 ms and could only fail after 1300 ms.
        await(() -> System.currentTimeMillis() > end, ms + 1000);
    }

    /**
     * 300 ms of silence, the phrase's UTF-8 bytes, then 800 ms of silence.
     */
    public static byte[] speech(String phrase) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // At 16 kHz, 16 bit mono the rate is 32 bytes per ms, so 9600 bytes make 300 ms.
        out.write(new byte[9600], 0, 9600);
        byte[] text = phrase.getBytes(StandardCharsets.UTF_8);
        out.write(text, 0, text.length);
        // 25600 bytes make 800 ms; for example speech("kai deng") is 9600 + 8 + 25600 = 35208
        // bytes.
        out.write(new byte[25600], 0, 25600);
        return out.toByteArray();
    }

    /**
     * Makes every AudioRecord read the given audio at about real speed, then silence.
     */
    public static void microphone(byte[] audio) {
        // Robolectric asks for the source on every read, so each AudioRecord keeps its own.
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = new ConcurrentHashMap<>();
        // computeIfAbsent gives each AudioRecord one source with its own position, so a recorder
        // made later reads the audio again from its first byte.
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            private int position;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    // Sleeps one ms per 32 bytes asked for, for example 100 ms for 3200 bytes, to
                    // keep reads near real time; an interrupt ends the read with 0 bytes.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    // Past the end it writes zeros and still returns size, so a recorder never
                    // runs dry and hears endless silence.
                    buffer[offset + i] = position < audio.length ? audio[position++] : 0;
                }
                return size;
            }
        }));
    }
}
