/*
 * Synthesis events for each speak call: init, ready, then completion or an error, with progress in
 * between.
 */
package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * Callbacks of AICloudTTSEngine, on the main thread. The String is the tag passed to speak.
 */
public interface AITTSListener {

    void onInit(int status);

    void onReady(String tag);

    void onCompletion(String tag);

    void onError(String tag, AIError error);

    /**
     * Play position against total duration, and whether synthesis has finished.
     */
    void onProgress(int currentTime, int allTime, boolean isRefTextTTSFinished);
}
