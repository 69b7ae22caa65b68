/*
 * Recorder contract: start, stop or cancel capture, attach an AIRecordListener, report sample
 * rate, channels and encoding, and size audio by seconds.
 */
package com.quavador.audio;

import com.quavador.AISampleRate;

public interface IAudioRecord {

    boolean start();

    void stop();

    void cancel();

    void setAIRecordListener(AIRecordListener listener);

    boolean isRecording();

    AISampleRate getSampleRate();

    int getAudioChannel();

    int getAudioEncoding();

    int calcAudioSize(int seconds);

}
