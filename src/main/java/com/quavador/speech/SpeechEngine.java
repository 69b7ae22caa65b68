package com.quavador.speech;

import com.quavador.AIEngine;
import com.quavador.AIEngine2;
import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.common.Util;
import com.quavador.export.engines.AICloudASREngine;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.param.BaseRequestParams;

/**
 * The in-process speech engine behind QuavaDorEngine: cloud recognition through AICloudASREngine,
 * with VAD as the AIEngineConfig says. It is initialized at once; a start that comes before init
 * has finished is kept and run when init succeeds. The engine reports on the main thread, so the
 * listener is called there.
 */
public class SpeechEngine implements AIEngine2 {

    private AICloudASREngine engine;
    private SpeechListener listener;
    private boolean inited = false;
    private BaseRequestParams pendingParams;

    public SpeechEngine(SpeechListener listener, AIEngineConfig config) {
        this.listener = listener;
        engine = AICloudASREngine.createInstance();
        engine.setVadEnable(config.getVadEnable());
        if (config.getVadEnable()) {
            engine.setVadResource(config.getVadConfig().getResource());
        }
        engine.init(new AsrListener());
    }

    @Override
    public void start(BaseRequestParams params) {
        if (!inited) {
            pendingParams = params;
            return;
        }
        if (params instanceof SpeechParams) {
            SpeechParams speechParams = (SpeechParams) params;
            engine.setNoSpeechTimeOut(speechParams.getNoSpeechTimeout());
            engine.setMaxSpeechTimeS(speechParams.getMaxSpeechTimeS());
        }
        engine.start();
    }

    @Override
    public void stop() {
        engine.stopRecording();
    }

    @Override
    public void cancel() {
        pendingParams = null;
        engine.cancel();
    }

    @Override
    public void release() {
        pendingParams = null;
        engine.destroy();
    }

    /**
     * Asks the native engine (aiengine_opt with infoType as the option) and returns its text.
     */
    @Override
    public String getInfo(int infoType) {
        byte[] buffer = new byte[1024];
        AIEngine.aiengine_opt(infoType, buffer, buffer.length, null);
        int length = 0;
        while (length < buffer.length && buffer[length] != 0) {
            length++;
        }
        byte[] text = new byte[length];
        System.arraycopy(buffer, 0, text, 0, length);
        return Util.newUTF8String(text);
    }

    private class AsrListener implements AIASRListener {

        @Override
        public void onInit(int status) {
            inited = status == 0;
            listener.onInit(status);
            if (inited && pendingParams != null) {
                BaseRequestParams params = pendingParams;
                pendingParams = null;
                start(params);
            }
        }

        @Override
        public void onError(AIError error) {
            listener.onError(error);
        }

        @Override
        public void onResults(AIResult result) {
            listener.onResults(result);
        }

        @Override
        public void onReadyForSpeech() {
            listener.onReadyForSpeech(new SpeechReadyInfo());
        }

        @Override
        public void onBeginningOfSpeech() {
            listener.onBeginningOfSpeech();
        }

        @Override
        public void onEndOfSpeech() {
            listener.onEndOfSpeech();
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            listener.onRmsChanged(rmsdB);
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            listener.onBufferReceived(buffer, buffer.length);
        }

        @Override
        public void onRecorderReleased() {
        }

        @Override
        public void onNotOneShot() {
        }
    }
}
