/*
 * Callbacks AIPlayer sends for prepare, pause, stop, completion and playback errors.
 */
package com.quavador.audio;

public interface AIPlayerListener {

    void onReady();

    void onPaused();

    void onStopped();

    void onCompletion();

    void onError();

}
