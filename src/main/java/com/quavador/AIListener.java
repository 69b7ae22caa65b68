/*
 * Declares the three callbacks an engine listener gets: initialization status, errors, and
 * results.
 */
package com.quavador;

/**
 * The callbacks every engine listener has.
 */
public interface AIListener {

    /**
     * The engine finished its initialization.
     *
     * @param status 0 on success, otherwise a failure
     */
    void onInit(int status);

    void onError(AIError error);

    void onResults(AIResult result);
}
