package com.quavador.client;

import com.quavador.AIEngine2;
import com.quavador.AIEngineConfig;
import com.quavador.param.BaseRequestParams;
import com.quavador.speech.SpeechEngine;
import com.quavador.speech.SpeechListener;

/**
 * Stand-in: the real ServiceSpeechEngine talks to the separate speech-service app, which can't be
 * had here. This one runs SpeechEngine in process, so config.getUseService() only changes which
 * class forwards the calls.
 */
public class ServiceSpeechEngine implements AIEngine2 {

    private SpeechEngine engine;

    public ServiceSpeechEngine(SpeechListener listener, AIEngineConfig config) {
        engine = new SpeechEngine(listener, config);
    }

    @Override
    public void start(BaseRequestParams params) {
        engine.start(params);
    }

    @Override
    public void stop() {
        engine.stop();
    }

    @Override
    public void cancel() {
        engine.cancel();
    }

    @Override
    public void release() {
        engine.release();
    }

    @Override
    public String getInfo(int infoType) {
        return engine.getInfo(infoType);
    }
}
