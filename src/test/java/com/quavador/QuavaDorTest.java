/*
 * Checks SDK start-up through QuavaDor: init returns 0 and error code 70925 has a text. A
 * VadThread asked for a kernel reports init status 0 but also error 70925, while AIAuthEngine
 * stays unauthed. The listener only records into CopyOnWriteArrayLists, which one thread may fill
 * while the test thread polls them through TestSupport.await.
 */
package com.quavador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quavador.params.VadParams;
import com.quavador.speech.AIAuthEngine;
import com.quavador.vad.VadListener;
import com.quavador.vad.VadThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class QuavaDorTest {

    @Test
    public void initLoadsTheEngineAndGivesErrorTexts() {
        assertEquals(0, QuavaDor.init(org.robolectric.RuntimeEnvironment.getApplication(), "key", "secret"));
        assertFalse(QuavaDor.getErrorText(70925).isEmpty());
    }

    @Test
    public void everyEngineInitMeetsTheLicenceRefusal() {
        TestSupport.initSdk();
        List<Integer> inits = new CopyOnWriteArrayList<>();
        List<AIError> errors = new CopyOnWriteArrayList<>();
        VadThread thread = new VadThread(new VadListener() {
            public void onInit(int status) {
                inits.add(status);
            }

            public void onVadStart() {
            }

            public void onVadEnd() {
            }

            public void onRmsChanged(float rmsdB) {
            }

            public void onAudioData(byte[] data) {
            }

            public void onError(AIError error) {
                errors.add(error);
            }
        });
        thread.start();
        AIConfig config = new AIConfig();
        config.setNativeConfig(new VadParams());
        thread.newKernel(config);
        // Waits up to 5 s for the first error only, so inits.get(0) below expects onInit to have
        // fired no later than that error.
        TestSupport.await(() -> !errors.isEmpty(), 5000);
        // Released before the assertions, so a failing check does not leave the kernel held.
        thread.releaseKernel();

        assertEquals(70925, errors.get(0).getErrId());
        assertFalse(AIAuthEngine.getInstance().isAuthed());
        assertEquals(Integer.valueOf(0), inits.get(0));
    }
}
