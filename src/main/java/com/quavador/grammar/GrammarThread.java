/*
 * Runs the grammar kernel on its own message loop. run handles messages one at a time: 1 creates
 * and initializes the engine, 2 runs a build, 7 releases the engine and ends the loop, and 8 hands
 * an error to the listener. The callback overload of run copies the data it receives. It turns
 * JSON error responses into message 8, so they reach the listener from the loop, and passes
 * results to the listener directly. cancelKernel only sets a volatile flag; the callback returns 1
 * while that flag is set, and each new build clears it.
 */
package com.quavador.grammar;

import com.quavador.AIEngine;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.QuavaDorUtil;
import com.quavador.KernelThread;
import com.quavador.common.AIConstant;
import com.quavador.common.JSONResultParser;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.message.Message2;
import com.quavador.params2.GrammarOptions;

public final class GrammarThread extends KernelThread
{
    /**
     * Set by message 1, which must be handled before message 2 uses it.
     */
    private AIEngine engine;

    private GrammarOptions grammarOptions;

    private GrammarListener listener;

    /**
     * Written by the caller's thread in cancelKernel and read in the callback, hence volatile.
     */
    private volatile boolean cancelled = false;

    public GrammarThread(GrammarListener listener)
    {
        super("GrammarThread");
        this.listener = listener;
    }

    public synchronized void startGrammar(GrammarOptions grammarOptions)
    {
        Logger.debug("GrammarThread", "startGram");
        try
        {
            // If cloning throws, nothing is queued and no callback follows.
            postMessage(new Message2(2, grammarOptions.clone()));
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void cancelKernel()
    {
        Logger.debug("GrammarThread", "cancelTts");
        this.cancelled = true;
    }

    @Override
    public void run()
    {
        Message2 msg = null;
        // The loop ends when pollMessage returns null or right after a release.
        while ((msg = pollMessage()) != null)
        {
            boolean released = false;
            switch (msg.what)
            {
                case 1:
                    this.engine = new AIEngine();
                    int status = initEngine(this.config, this.engine);
                    this.listener.onInit(status);
                    break;
                case 2:
                    // Cleared before each build, so an earlier cancel does not stop the new one.
                    this.cancelled = false;
                    this.grammarOptions = ((GrammarOptions)msg.obj);
                    Logger.debug("GrammarThread", this.grammarOptions.toString());
                    startEngine(this.grammarOptions,
                            this.engine, false);
                    stopEngine(this.engine);
                    break;

                case 7:
                    releaseEngine(this.engine);
                    released = true;
                    break;
                case 8:
                    this.listener.onError((AIError)msg.obj);
                    break;
                default:
                    break;
            }
            // onReleased runs only once the engine has been released, and then the loop stops.
            if(released){
                onReleased();
                return;
            }
        }
    }

    @Override
    public int run(byte[] recordId, int type, byte[] data,int size) {
        // Once cancelled, every later callback returns 1 without copying or delivering anything.
        if (this.cancelled)
        {
            Logger.debug("GrammarThread", "detected cancel, return 1");
            return 1;
        }
        String id = new String(recordId).trim();
        // Only the first size bytes of data are used; for example, size 120 copies
        // 120 bytes.
        byte[] buf = new byte[size];
        Logger.debug("GrammarThread", "size is " + size);
        System.arraycopy(data, 0, buf, 0, size);
        // Only callbacks of type 0 are parsed; all others return 0 and deliver nothing.
        if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON)
        {
            Logger.debug("GrammarThread", "callback:" + new String(buf).trim());
            String json = Util.newUTF8String(buf);
            // While responseUtil is null, results and errors are dropped.
            if (this.responseUtil != null)
            {
                if (QuavaDorUtil.isErrorResponse(json))
                {
                    AIError error = new AIError(Util.newUTF8String(buf), id);
                    postMessage(new Message2(8, error));
                    // An error response is never also delivered as a result.
                    return 1;
                }
                AIResult result = AIResult.bundleResults(type, id, buf);
                JSONResultParser parser = new JSONResultParser(result.getResultObject().toString());
                // The last flag comes from the eof field of the parsed result, not from the type
                // argument, which is always 0 here.
                result.setLast(parser.getEof() == 1);
                this.listener.onResult(result);
            }
            return 0;
        }
        return 0;
    }
}
