/*
 * Tests AIRecognizerDialog on a Robolectric activity by reading the texts of visible views and
 * clicking buttons by their label. open feeds the microphone with TestSupport audio and waits for
 * the 请说话 prompt. showReplay instead hands the engine mock data and waits for a final result.
 * Events records errors, cancel and dismiss in order, plus the last recognised phrase.
 */
package com.quavador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.TestSupport;
import com.quavador.common.JSONResultParser;
import com.quavador.speech.SpeechParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AIRecognizerDialogTest {

    /** What the app's listener hears, in order. */
    static final class Events implements AIRecognizerListener {
        /**
         * Filled only by onError, onCancel and onDismiss; results go to rec instead.
         */
        final List<String> names = new ArrayList<>();
        String rec;

        public void onInit(int status) { }
        public void onError(AIError error) { names.add("error" + error.getErrId()); }
        public void onResults(AIResult result) {
            if (result.isLast()) {
                // Set from final results only, so null means no final result has come.
                rec = new JSONResultParser((String) result.getResultObject()).getRec();
            }
        }
        public void onCancel() { names.add("cancel"); }
        public void onDismiss() { names.add("dismiss"); }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AIRecognizerDialog dialog;
    private final Events events = new Events();

    @Before
    public void setUp() {
        TestSupport.initSdk();
    }

    @After
    public void tearDown() {
        if (dialog != null) {
            dialog.release();
        }
    }

    private void open(byte[] audio) {
        TestSupport.microphone(audio);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = new AIRecognizerDialog(activity, new AIEngineConfig(activity, false));
        dialog.setListener(events);
        dialog.show(new SpeechParams());
        TestSupport.await(() -> dialog.isShowing() && texts().contains("请说话"), 5000);
        // Cleared so assertions see only what follows the prompt.
        events.names.clear();
    }

    /** Shows the dialog for a request that replays data instead of recording, until the last result. */
    private void showReplay(String engineConfig, byte[] data, boolean simulateSpeed) {
        // Microphone audio is set too, so a later show without mock data has something to record.
        TestSupport.microphone(TestSupport.speech("from the microphone"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = new AIRecognizerDialog(activity, new AIEngineConfig(activity, engineConfig));
        dialog.setListener(events);
        SpeechParams params = new SpeechParams();
        params.setUseMock(true);
        params.setIsSimulateSpeed(simulateSpeed);
        params.setData(data);
        dialog.show(params);
        TestSupport.await(() -> events.rec != null, 10000);
    }

    /** The texts the dialog shows now (status and visible buttons). */
    private List<String> texts() {
        List<String> found = new ArrayList<>();
        // Walks from the window's decor view, so every view of the dialog is reached.
        collect(dialog.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<String> found) {
        // An invisible or gone view hides its whole subtree, which is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private void click(String word) {
        click(dialog.getWindow().getDecorView(), word);
    }

    private static boolean click(View view, String word) {
        // isShown also needs every ancestor visible, so hidden buttons with the same label are
        // passed over.
        if (view instanceof TextView && view.isShown() && word.equals(((TextView) view).getText().toString())) {
            // Depth first, the first shown match is clicked and performClick's result ends the
            // search.
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), word)) {
                    return true;
                }
            }
        }
        // No match anywhere gives false, which the click(String) wrapper drops.
        return false;
    }

    @Test
    public void speechThenEndButtonGivesThePhraseToTheListener() {
        open(TestSupport.speech("call my sister"));
        TestSupport.settle(2000);
        click("说完了");
        TestSupport.await(() -> events.rec != null, 5000);
        assertEquals("call my sister", events.rec);
        assertTrue(texts().contains("识别完成"));
        assertTrue(dialog.getInfo(3).contains("\"option\":3"));
    }

    @Test
    public void silenceShowsErrorAndAgainRecordsAnew() {
        open(new byte[0]);
        click("说完了");
        TestSupport.await(() -> texts().contains("出错了（70904）"), 5000);
        // Silence still ends with a final result whose rec is an empty string, alongside the 70904
        // error shown.
        assertEquals("", events.rec);

        click("重说");
        TestSupport.await(() -> texts().contains("请说话"), 5000);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void cancelButtonAndBackReportCancelThenDismiss() {
        open(TestSupport.speech("never mind"));
        click("取消");
        TestSupport.settle(300);
        assertFalse(dialog.isShowing());
        // Cancel is reported before dismiss, with nothing else in between.
        assertEquals(Arrays.asList("cancel", "dismiss"), events.names);

        events.names.clear();
        dialog.show(new SpeechParams());
        TestSupport.await(() -> texts().contains("请说话"), 5000);
        dialog.onBackPressed();
        TestSupport.settle(300);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("cancel", "dismiss"), events.names);
        // A further 1.5 s gives any late result time to arrive, which rec being null rules out.
        TestSupport.settle(1500);
        assertNull(events.rec);
    }

    @Test
    public void replayedWavIsRecognizedUntilVadEndThenTheNextShowRecordsTheMicrophone() throws Exception {
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        // A 44-byte WAV header: the RIFF, WAVE, fmt and data tags with every size and format field
        // zero, since the 20 NUL chars encode as 20 zero bytes. The speech bytes follow it.
        wav.write(("RIFF\0\0\0\0WAVEfmt " + new String(new char[20]) + "data\0\0\0\0").getBytes(StandardCharsets.US_ASCII));
        wav.write(TestSupport.speech("turn on the light"));
        // The VAD resource is an empty temporary file and replay runs at simulated speed; with VAD
        // on, its end of speech ends the session.
        showReplay("{\"vad\":{\"resource\":\"" + tmp.newFile("vad.bin") + "\"}}", wav.toByteArray(), true);
        assertEquals("turn on the light", events.rec);
        assertTrue(texts().contains("识别完成"));

        events.rec = null;
        // Plain params carry no mock data, so this session records the microphone audio set in
        // showReplay.
        dialog.show(new SpeechParams());
        TestSupport.await(() -> events.rec != null, 10000);
        assertEquals("from the microphone", events.rec);
    }

    @Test
    public void withoutVadTheEndOfTheReplayedDataEndsTheSession() {
        // An empty engine config has no VAD, so only the end of the data can end the session.
        showReplay("{}", TestSupport.speech("open the window"), false);
        assertEquals("open the window", events.rec);
        assertTrue(texts().contains("识别完成"));
    }
}
