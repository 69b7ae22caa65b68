/*
 * Declares what the recorder kernel reports to a processor: recording start, audio, failures, and
 * the no-speech and max-speech limits.
 */
package com.quavador.callback;

import com.quavador.AIError;

/**
 * What a processor hears from the recorder kernel: recording start, audio, failures and the two
 * recording time limits.
 */
public interface ProcessorCallback {

    void onRecordStarted();

    /**
     * When it comes from RecorderKernel, buffer is the recorder's reused read buffer and only its
     * first length bytes are valid.
     */
    void onBufferReceived(byte[] buffer, int length);

    void onException(AIError error);

    String getName();

    /**
     * Called on AITimer's thread when no speech arrives in time.
     */
    void onNoSpeechTimeout();

    /**
     * Called on the recorder thread, once per session.
     */
    void onMaxSpeechTimeout();
}
