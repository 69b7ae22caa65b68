/*
 * Player events for one utterance: ready, progress, then completion with its session id, or an
 * error.
 */
package com.quavador.player;

import com.quavador.AIError;

/**
 * Events of the synthesis player (tts.TtsEngine), called on its playback thread.
 */
public interface PlayerCallback {

    /**
     * The first audio of an utterance is about to play.
     */
    void onSpeakReady();

    /**
     * The utterance of this session id has played to its end.
     */
    void onCompleted(long sessionId);

    /**
     * TtsAudioPlayer reports a failed track write here, and only while that session is still
     * current.
     */
    void onError(AIError error);

    /**
     * Milliseconds played and milliseconds synthesized so far, and whether the whole text is
     * synthesized.
     */
    void onProgress(int currentPos, int totalDur, boolean finished);
}
