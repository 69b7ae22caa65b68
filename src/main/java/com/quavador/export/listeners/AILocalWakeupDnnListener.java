/*
 * Wake-up engine events: init, errors, each detected wake word, recorder audio and volume, and the
 * stop of the wake-up session.
 */
package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * AILocalWakeupDnnEngine's callbacks: init status, errors, the wake-up word found, the audio
 * received, recorder events and the end of a wake-up session.
 */
public interface AILocalWakeupDnnListener {

    void onInit(int status);

    void onError(AIError error);

    /**
     * confidence is the engine's score for wakeupWord in the session recordId.
     */
    void onWakeup(String recordId, double confidence, String wakeupWord);

    void onBufferReceived(byte[] buffer);

    void onWakeupEngineStopped();

    void onReadyForSpeech();

    void onRmsChanged(float rmsdB);

    void onRecorderReleased();
}
