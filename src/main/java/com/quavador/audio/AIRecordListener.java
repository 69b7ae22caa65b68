/*
 * Callbacks a recorder sends: start, each filled buffer, stop, release and errors.
 */
package com.quavador.audio;

public interface AIRecordListener {

    void onRecordStarted();

    void onBufferReceived(byte[] buffer, int size);

    void onRecordStopped();

    void onRecordReleased();

    void onException(Exception e);
}
