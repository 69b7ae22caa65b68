/*
 * Records what the engines report to a listener, lets tests wait for init, and finds the engines'
 * worker threads by their stack frames.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.TestSupport;
import com.quavador.common.JSONResultParser;
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.export.listeners.AISdsListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** What a listener of the recognition engines hears, in order (callbacks come on the main looper). */
final class RecognitionEvents implements AIDialogListener, AISdsListener {
    /**
     * Copy-on-write lists, since callbacks append on the main looper while the test thread reads
     * and clears them.
     */
    final List<String> names = new CopyOnWriteArrayList<>();
    final List<Integer> errors = new CopyOnWriteArrayList<>();
    volatile Integer init;
    volatile AIResult last;
    volatile float maxRms;

    public void onInit(int status) { init = status; }
    public void onError(AIError error) { errors.add(error.getErrId()); }
    /**
     * Only final results are kept and named, so partial results leave last and names untouched.
     */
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
        // At init every worker posts the refused licence check (70925) to its own queue; a
        // session started before they have all handled it would be torn down by it.
        TestSupport.await(() -> workers(true).isEmpty(), 5000);
    }

    /** Live recognition, VAD and echo worker threads; with busyOnly, those not idle in their queue. */
    static Set<Thread> workers(boolean busyOnly) {
        Set<Thread> found = new HashSet<>();
        // A thread counts when any frame is the run method of AsrThread, VadThread or AecThread.
        // With busyOnly, a thread whose stack also holds MessageQueue.dequeue is skipped as idle,
        // so awaitInit passes only once every worker waits on its queue.
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            String frames = Arrays.toString(stack);
            if (frames.matches("(?s).*com\\.quavador\\.(asr\\.AsrThread|vad\\.VadThread|aec\\.AecThread)\\.run.*")
                    && !(busyOnly && frames.contains("MessageQueue.dequeue"))) {
                found.add(thread);
            }
        });
        return found;
    }
}
