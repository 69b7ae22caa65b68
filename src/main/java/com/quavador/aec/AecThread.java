/*
 * Runs the AEC engine on one message loop: message 1 creates and initialises the engine and
 * reports the status, 2 starts a session, 3 stops it, 7 releases the engine and ends the loop, 8
 * delivers an error and 9 feeds audio. Output tagged with a recordId arrives through the
 * four-argument run, which passes binary frames to the listener's onAudioData. When
 * QuavaDor.AEC_SAVED_PATH is set, input and output are also written to paired PCM files opened at
 * start and closed at stop. The recordParams map is shared by the loop, stopKernel and the
 * callback, and decides which callbacks are accepted.
 */
package com.quavador.aec;

import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIError;
import com.quavador.QuavaDor;
import com.quavador.QuavaDorUtil;
import com.quavador.KernelThread;
import com.quavador.common.AIConstant;
import com.quavador.common.FileSink;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.message.Message2;
import com.quavador.params2.BaseParams2;

public final class AecThread extends KernelThread {

    /**
     * Gets the init status and errors from the loop, and processed audio from the four-argument
     * run.
     */
    private AecListener listener;
    private BaseParams2 params;
    private AIEngine engine;
    /**
     * Gates feeding in message 9: start clears it and stop sets it, so audio queued after a stop
     * is not fed to the engine.
     */
    private volatile boolean paused = false;

    /**
     * Dump files for engine input and output, opened together at start when AEC_SAVED_PATH is set
     * and closed together at stop.
     */
    private FileSink aecIn = null;
    private FileSink aecOut = null;

    public AecThread(AecListener listener) {
        super("AecThread");
        this.listener = listener;
    }

    @Override
    public final synchronized void stopKernel() {
        Logger.debug("AecThread", "stopAec");
        if (recordParams != null) {
            synchronized (recordParams) {
                recordParams.clear();
            }
        }
        // 3: stop
        postMessage(new Message2(3));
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
                    if (!TextUtils.isEmpty(QuavaDor.AEC_SAVED_PATH)) {
                        aecIn = new FileSink();
                        aecOut = new FileSink();
                        // One timestamp names both files so each input dump pairs with its output,
                        // for example aec_in_<t>.pcm and aec_out_<t>.pcm.
                        long timestamp = System.currentTimeMillis();
                        aecIn.open(QuavaDor.AEC_SAVED_PATH + "/aec_in_" + timestamp + ".pcm");
                        aecOut.open(QuavaDor.AEC_SAVED_PATH + "/aec_out_" + timestamp + ".pcm");
                    }
                    Logger.debug("AecThread", params.toString());
                    startEngine(params, engine, true);
                    paused = false;
                    break;
                case 3: // stop
                    Logger.debug("AecThread", "aec stop");
                    stopEngine(engine);
                    if (!TextUtils.isEmpty(QuavaDor.AEC_SAVED_PATH)) {
                        // Nulling the sinks after closing them stops message 9 and the callback
                        // from writing to closed files.
                        if (aecIn != null && aecOut != null) {
                            aecIn.close();
                            aecOut.close();
                            aecIn = null;
                            aecOut = null;
                        }
                    }
                    paused = true;
                    break;
                case 7: // release
                    Logger.debug("AecThread", "aec release");
                    if (aecIn != null && aecOut != null) {
                        aecIn.close();
                        aecOut.close();
                    }
                    // The files close before the engine is released; finished then makes the loop
                    // call onReleased and exit.
                    releaseEngine(engine);
                    finished = true;
                    break;
                case 8: // error
                    // Clearing recordParams makes the callback reject further frames from the
                    // failed session before the listener hears of the error.
                    if (recordParams != null) {
                        recordParams.clear();
                    }
                    listener.onError((AIError) msg.obj);
                    break;
                case 9: // feed audio
                    byte[] data = (byte[]) msg.obj;
                    // With one channel the raw data is dumped here and fed below; with two,
                    // Util.getRecChannelData reduces it to singleChannelData, which is both dumped
                    // and fed, and the break skips the raw feed. Any other channel count feeds the
                    // raw data without dumping it.
                    if (QuavaDor.REC_CHANNEL == 1) {
                        if (!TextUtils.isEmpty(QuavaDor.AEC_SAVED_PATH) && aecIn != null) {
                            aecIn.write(data);
                        }
                    }
                    if (QuavaDor.REC_CHANNEL == 2){
                        byte[] singleChannelData = Util.getRecChannelData(data);
                        if (!TextUtils.isEmpty(QuavaDor.AEC_SAVED_PATH) && aecIn != null) {
                            aecIn.write(singleChannelData);
                        }
                        if (engine != null && !paused) {
                            engine.feedAudio(singleChannelData);
                        }
                        break;
                    }
                    if (engine != null && !paused) {
                        engine.feedAudio(data);
                    }
                    break;
            }
            if (finished) {
                onReleased();
                break;
            }
        }
    }


    // type 0 carries JSON, type 1 carries processed audio
    @Override
    public final int run(byte[] recordId, int type, byte[] data, int len) {
        // trim removes surrounding whitespace and control characters, so the id can match the keys
        // in recordParams.
        String newRecordId = new String(recordId).trim();
        byte[] newData = new byte[len];
        // Only the first len bytes of data are used.
        System.arraycopy(data, 0, newData, 0, len);
        if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
            Logger.debug("AecThread", "callback:" + new String(newData).trim());
            String jsonStr = Util.newUTF8String(newData);
            // Errors are detected only while responseUtil is set. They return 1 and reach the
            // listener as message 8.
            if (responseUtil != null && QuavaDorUtil.isErrorResponse(jsonStr)) {
                String err = Util.newUTF8String(newData);
                AIError error = new AIError(err, newRecordId);
                postMessage(new Message2(8, error));
                return 1;
            }
        }
        // A frame whose recordId has no entry, for example after stopKernel or an error cleared
        // the map, returns 1 and is dropped.
        if (recordParams != null) {
            synchronized (recordParams) {
                if (TextUtils.isEmpty(recordParams.get(newRecordId))) {
                    Logger.warn("AecThread", "recordId not found in recordId-queryType map, unknown type!");
                    return 1;
                }
            }
        }
        if (type == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
            // Output is dumped only while a listener exists and aecOut is open.
            if (listener != null) {
                listener.onAudioData(newData);
                if (!TextUtils.isEmpty(QuavaDor.AEC_SAVED_PATH) && aecOut != null) {
                    aecOut.write(newData);
                }
            }
        }
        // 0 means the frame was accepted, which includes JSON that is not an error and is
        // otherwise ignored.
        return 0;
    }
}
