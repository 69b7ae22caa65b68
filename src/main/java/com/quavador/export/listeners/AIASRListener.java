/*
 * Events a recognition engine raises during one session: readiness, start and end of speech,
 * volume and raw audio, plus the recorder's release and the non-one-shot case.
 */
package com.quavador.export.listeners;

import com.quavador.AIListener;

/**
 * Callbacks of the recognition engines: besides init, errors and results, the recording and
 * speech events of a session.
 */
public interface AIASRListener extends AIListener {

    void onReadyForSpeech();

    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onRmsChanged(float rmsdB);

    void onBufferReceived(byte[] buffer);

    void onRecorderReleased();

    void onNotOneShot();
}
