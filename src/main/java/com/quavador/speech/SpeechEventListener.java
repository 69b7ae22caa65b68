/*
 * Callbacks for a speech session: lifecycle events, results, errors, volume changes, raw audio
 * buffers and numeric state codes.
 */
package com.quavador.speech;

import com.quavador.AIError;
import com.quavador.AIResult;

public interface SpeechEventListener {

    void onBegin();

    void onReady();

    void onEnd();

    void onResult(AIResult result);

    void onVolumeChanged(float volume);

    void onError(AIError error);

    void onClose();

    void onCancel();

    void onAudioData(byte[] buff);

    void onStop();

    void onState(int state);

}
