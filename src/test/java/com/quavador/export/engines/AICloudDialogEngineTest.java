/*
 * Checks that AICloudDialogEngine.startWithText returns a result whose rec is the text sent, with
 * no errors.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;

import com.quavador.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AICloudDialogEngineTest {

    @Test
    public void textTurnReturnsItsResult() {
        TestSupport.initSdk();
        // A silent microphone, so any recorder the engine opens reads only zeros.
        TestSupport.microphone(new byte[0]);
        AICloudDialogEngine engine = AICloudDialogEngine.createInstance();
        RecognitionEvents events = new RecognitionEvents();
        engine.init(events);
        events.awaitInit();

        engine.startWithText("what is the weather today");
        TestSupport.await(() -> events.last != null, 5000);
        assertEquals("what is the weather today", events.rec());
        assertEquals(0, events.errors.size());
        engine.destroy();
    }
}
