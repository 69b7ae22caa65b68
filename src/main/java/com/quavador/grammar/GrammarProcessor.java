/*
 * Runs grammar builds through a small state machine. initialize starts a one-thread executor
 * running a GrammarThread and passes it the config. The thread reports back through the inner
 * GrammarCallback, which changes the state and forwards init, error and result messages with
 * sendMessage. start is accepted only in NEWED and moves to WAITING until a result or error
 * arrives. cancel is accepted only in WAITING, and release is refused only in IDLE; any refused
 * call goes to reportWrongState.
 */
package com.quavador.grammar;

import com.quavador.AIConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.QuavaDor;
import com.quavador.BaseProcessor;
import com.quavador.common.Logger;
import com.quavador.params2.GrammarOptions;
import com.quavador.speech.SpeechEventListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Builds grammars on a background {@link GrammarThread}.
 * <p>
 * Call {@link #initialize(SpeechEventListener, AIConfig)} first, then
 * {@link #start(GrammarOptions)} to build a grammar; {@link #cancel()} stops a
 * running build and {@link #release()} frees the kernel.
 *
 * @see AIConfig
 * @see GrammarListener
 * @see GrammarOptions
 */
public final class GrammarProcessor extends BaseProcessor
{
    public static String TAG = "GrammarProcessor";
    /**
     * Created in initialize, so start, cancel and release must not be called before initialize.
     */
    private GrammarThread grammarThread;

    /**
     * Has a single worker, which the GrammarThread loop occupies.
     */
    private ExecutorService executor;

    public final void onPause() {

    }

    public final void onResume() {

    }

    final class GrammarCallback implements GrammarListener
    {
        @Override
        public final void onInit(int status)
        {
            // Status 0 moves to NEWED, which is the only state start accepts. Any other status,
            // for example 5, leaves the processor in IDLE, where release is refused as well.
            if (status == 0)
            {
                GrammarProcessor.this.setState(ProcessorState.STATE_NEWED);
            } else
                GrammarProcessor.this.setState(ProcessorState.STATE_IDLE);
            // The status is forwarded whether or not initialization succeeded.
            GrammarProcessor.this.sendMessage(ProcessorMessage.MSG_INIT, status);
        }

        @Override
        public final void onError(AIError error)
        {
            Logger.warn(TAG, error.toString());
            // Errors 70925 and 70920 are only forwarded and leave the state unchanged. Any other
            // error is forwarded and moves to NEWED.
            if (error.getErrId() == 70925)
            {
                GrammarProcessor.this.sendMessage(ProcessorMessage.MSG_ERROR, error);
            }
            else if (error.getErrId() == 70920)
            {
                GrammarProcessor.this.sendMessage(ProcessorMessage.MSG_ERROR, error);
            }
            else
            {
                // An error that arrives while already in NEWED is reported as a wrong state
                // instead.
                if (GrammarProcessor.this.state != ProcessorState.STATE_NEWED)
                {
                    GrammarProcessor.this.sendMessage(ProcessorMessage.MSG_ERROR, error);
                    GrammarProcessor.this.setState(ProcessorState.STATE_NEWED);
                }
                else
                {
                    GrammarProcessor.this.reportWrongState("on error");
                }
                return;
            }
        }

        @Override
        public final void onResult(AIResult result)
        {
                // A result is accepted only while a build is waiting. If cancel has already moved
                // the state to NEWED, a late result is reported as a wrong state instead of being
                // delivered.
                if (GrammarProcessor.this.state == BaseProcessor.ProcessorState.STATE_WAITING)
                {

                    GrammarProcessor.this.sendMessage(ProcessorMessage.MSG_RESULTS, result);
                    // Going back to NEWED lets the next start call begin another build.
                    GrammarProcessor.this.setState(ProcessorState.STATE_NEWED);
                }
                else
                {
                    GrammarProcessor.this.reportWrongState("result");
                }
        }
    }

    public final void initialize(SpeechEventListener listener, AIConfig config)
    {
        initBase(listener, QuavaDor.getContext(), TAG);
        executor = Executors.newFixedThreadPool(1);
        grammarThread = new GrammarThread(new GrammarCallback());
        executor.execute(grammarThread);

        // The init outcome does not come back from this call; it arrives later through
        // GrammarCallback.onInit.
        grammarThread.newKernel(config);

        pendingState = (BaseProcessor.ProcessorState.STATE_RUNNING);
    }

    public final void start(GrammarOptions params)
    {
        pendingState = (BaseProcessor.ProcessorState.STATE_RUNNING);
        if (state == BaseProcessor.ProcessorState.STATE_NEWED)
        {
            setState(ProcessorState.STATE_WAITING);
            // startGrammar queues a clone of params, so changing params after this call does not
            // affect the queued build.
            grammarThread.startGrammar(params);
        } else {
            reportWrongState("start");
        }
    }

    public final void cancel()
    {
        pendingState = (ProcessorState.STATE_CANCELED);
        if (state == ProcessorState.STATE_WAITING)
        {
            // The kernel is only flagged here; the state returns to NEWED at once, without waiting
            // for the thread.
            grammarThread.cancelKernel();
            setState(ProcessorState.STATE_NEWED);
        } else {
            reportWrongState("cancel");
        }
    }

    public final void release()
    {
        if (state != ProcessorState.STATE_IDLE)
        {
            grammarThread.releaseKernel();
            if (listener != null)
            {
                listener = null;
            }
            // shutdown does not interrupt the GrammarThread loop that is already running.
            executor.shutdown();
            setState(ProcessorState.STATE_IDLE);
        }
        else
        {
            reportWrongState("release");
        }
    }
}
