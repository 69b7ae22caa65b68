/*
 * Callbacks VadThread makes: an init status, speech start and end, loudness in dB, audio that
 * passed voice detection, and errors.
 */
package com.quavador.vad;

import com.quavador.AIError;

/**
 * VadThread's callbacks: engine init, speech begin and end, volume, the audio that passes VAD,
 * and errors.
 */
public interface VadListener {

    void onInit(int status);

    void onVadStart();

    void onVadEnd();

    void onRmsChanged(float rmsdB);

    void onAudioData(byte[] data);

    void onError(AIError error);
}
