/*
 * Tests AILocalGrammarEngine building a grammar: a set EBNF is compiled into the output file. An
 * update without a grammar reports an error, writes nothing and leaves the engine ready for the
 * next update. init() sets the resource, output path and user, inits the engine and waits for
 * status 0; events records every callback as text.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavador.AIError;
import com.quavador.TestSupport;
import com.quavador.export.listeners.AILocalGrammarListener;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AILocalGrammarEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = new CopyOnWriteArrayList<>();
    private AILocalGrammarEngine engine;

    private final AILocalGrammarListener listener = new AILocalGrammarListener() {
        public void onInit(int status) { events.add("init " + status); }
        public void onError(AIError error) { events.add("error " + error.getErrId()); }
        public void onUpdateCompleted(String recordId, String outputPath) {
            // Entries read "completed <path> <flag>", where the flag is true when a record id was
            // given.
            events.add("completed " + outputPath + " " + !recordId.isEmpty());
        }
    };

    @After
    public void tearDown() {
        if (engine != null) {
            engine.destroy();
        }
    }

    private File init() throws Exception {
        TestSupport.initSdk();
        // The output file is not created here, so only the engine's update can make it.
        File out = new File(tmp.getRoot(), "local.net.bin");
        engine = AILocalGrammarEngine.createInstance();
        engine.setResFileName(tmp.newFile("ebnfc.bin").getAbsolutePath());
        engine.setOutputPath(out.getAbsolutePath());
        engine.setUserId("user-1");
        engine.init(listener);
        TestSupport.await(() -> events.contains("init 0"), 5000);
        return out;
    }

    @Test
    public void updateBuildsTheGrammarIntoTheOutputFile() throws Exception {
        File out = init();
        engine.setEbnf("$main = kai deng | guan deng;");
        engine.update();
        TestSupport.await(() -> events.contains("completed " + out.getAbsolutePath() + " true"), 5000);
        String built = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // The built file must contain the EBNF text as it was given.
        assertTrue(built.contains("$main = kai deng | guan deng;"));
    }

    @Test
    public void updateWithoutGrammarReportsAnErrorAndAllowsTheNextUpdate() throws Exception {
        File out = init();
        engine.update();
        // the licence refusal (70925) at init is an error of its own
        TestSupport.await(() -> events.stream().anyMatch(e -> e.startsWith("error") && !e.equals("error 70925")), 5000);
        assertTrue(events.stream().noneMatch(e -> e.startsWith("completed")));
        // A failed update leaves no output file.
        assertFalse(out.exists());
        engine.setEbnf("$main = kai deng;");
        engine.update();
        TestSupport.await(() -> events.stream().anyMatch(e -> e.startsWith("completed")), 5000);
        // There is one init event in total: the second update ran without a new init.
        assertEquals(1, events.stream().filter(e -> e.startsWith("init")).count());
    }
}
