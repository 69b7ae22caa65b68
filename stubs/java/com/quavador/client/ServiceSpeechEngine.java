/*
 * Hands listener and config to SpeechEngine, adding nothing.
 */
package com.quavador.client;

import com.quavador.AIEngineConfig;
import com.quavador.speech.SpeechEngine;
import com.quavador.speech.SpeechListener;

/**
 * Stand-in: the real ServiceSpeechEngine talks to the separate speech-service app, which can't be
 * had here. This one runs SpeechEngine in process, so config.getUseService() only changes which
 * class does the work.
 */
public class ServiceSpeechEngine extends SpeechEngine {

    public ServiceSpeechEngine(SpeechListener listener, AIEngineConfig config) {
        super(listener, config);
    }
}
