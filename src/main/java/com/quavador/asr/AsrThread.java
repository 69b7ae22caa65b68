/*
 * Runs the ASR engine on a message loop and turns its JSON output into AIResult objects for the
 * listener. Message 1 creates and initialises the engine and reports the status; 2 starts a
 * session and passes the returned recordId to onRecordId; 3 and 4 end it; 7 releases the engine
 * and ends the loop; 9 feeds audio only while running is set. The four-argument run receives
 * engine JSON, posts errors back as message 8, drops frames whose recordId is missing from
 * recordParams and marks a result last when its eof field is 1.
 */
package com.quavador.asr;

import android.text.TextUtils;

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
import com.quavador.params2.BaseParams2;

public final class AsrThread extends KernelThread {
    private static String TAG = "AsrThread";

    private AsrListener listener;
    private BaseParams2 params;
    private AIEngine engine;
    /**
     * Set only when start got a non-empty recordId; it gates message 9, so audio before a start or
     * after a stop is dropped.
     */
    private volatile boolean running = false;

    public AsrThread(AsrListener listener) {
        super(TAG);
        this.listener = listener;
    }

    @Override
    public final void run() {
        Message2 msg;
        while ((msg = pollMessage()) != null) {
            boolean finished = false;
            switch (msg.what) {
                case 1: // init
                    engine = new AIEngine();
                    int status = initEngine(config, engine);
                    listener.onInit(status);
                    break;
                case 2: // start
                    params = (BaseParams2) msg.obj;
                    Logger.debug(TAG, params.toString());
                    String recordId = startEngine(params, engine, true);
                    // With an empty recordId running stays false, fed audio is dropped and
                    // onRecordId is not called.
                    if (TextUtils.isEmpty(recordId)) {
                        running = false;
                    } else {
                        running = true;
                        listener.onRecordId(recordId);
                    }
                    break;
                case 3: // stop
                    stopEngine(engine);
                    running = false;
                    break;
                // Unlike message 3, this calls cancelEngine instead of stopEngine. Both clear
                // running, so audio queued afterwards is discarded.
                case 4: // force stop
                    cancelEngine(engine);
                    running = false;
                    break;
                case 7: // release
                    // onReleased then runs and the loop exits, so messages queued after release
                    // are not handled.
                    releaseEngine(engine);
                    finished = true;
                    break;
                case 8: // error
                    // Clearing recordParams makes the callback reject later frames of the failed
                    // session; the listener hears of the error on this loop thread.
                    if (recordParams != null) {
                        recordParams.clear();
                    }
                    listener.onError((AIError) msg.obj);
                    break;
                case 9: // feed audio
                    byte[] audio = (byte[]) msg.obj;
                    if (engine != null && running) {
                        engine.feedAudio(audio);
                    }
                    break;
            }
            if (finished) {
                onReleased();
                break;
            }
        }
    }

    // type 0 carries JSON results
    @Override
    public final int run(byte[] recordId, int type, byte[] json, int len) {
        // trim removes surrounding whitespace and control characters, so the id can match the keys
        // in recordParams.
        String newRecordId = new String(recordId).trim();
        byte[] newJson = new byte[len];
        // Only the first len bytes of json are valid, so they are copied into an array of exactly
        // that size.
        System.arraycopy(json, 0, newJson, 0, len);
        if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
            Logger.debug(TAG, "callback:" + new String(newJson).trim());
            String jsonStr = Util.newUTF8String(newJson);
            // Errors are detected only while responseUtil is set. They return 1 and reach the
            // listener as message 8 on this loop.
            if (responseUtil != null && QuavaDorUtil.isErrorResponse(jsonStr)) {
                String err = Util.newUTF8String(newJson);
                AIError error = new AIError(err, newRecordId);
                postMessage(new Message2(8, error));
                return 1;
            }
        }
        if (recordParams != null) {
            synchronized (recordParams) {
                if (TextUtils.isEmpty(recordParams.get(newRecordId))) {
                    Logger.warn(TAG, "recordid not found in recordId-queryType map, unknown type!");
                    return 1;
                }
            }
        }

        // Binary frames pass the recordId check but produce nothing here.
        if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
            AIResult result = AIResult.bundleResults(type, newRecordId, newJson);
            JSONResultParser parser = new JSONResultParser(result.getResultObject().toString());
            // A partial result with eof 0 leaves isLast false; eof 1 sets it, and
            // AsrListenerImpl.onResult then ends the session.
            result.setLast(parser.getEof() == 1);

            if (listener != null) {
                listener.onResult(result);
            }
        }
        // 0 for frames delivered or ignored, 1 for errors and unknown recordIds.
        return 0;
    }
}
