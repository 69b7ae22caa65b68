/*
 * Captures microphone PCM for one session at a time. start opens and starts an AudioRecord, tells
 * the listener recording began on the caller's thread, then launches a reader thread that passes
 * buffers on until stop clears session. That thread then stops and releases the AudioRecord and
 * calls onRecordStopped and onRecordReleased. stop and cancel only signal, so the release always
 * arrives later on the reader thread.
 */
package com.quavador.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.quavador.AISampleRate;

/**
 * Records 16-bit mono PCM from the microphone with android.media.AudioRecord on a thread of its
 * own. Each start opens a new AudioRecord, which is released when that session stops.
 */
public class AIAudioRecord implements IAudioRecord {

    /**
     * Each read holds 100 ms of audio, which is 3200 bytes at 16 kHz mono 16-bit.
     */
    private static final int BUFFER_MS = 100;

    private final AISampleRate sampleRate;
    /** The reading thread of the current session; null when not recording. */
    private volatile Thread session;
    private AIRecordListener listener;

    public AIAudioRecord(AISampleRate sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Override
    public synchronized boolean start() {
        // A second start while a session is open returns false and leaves that session untouched.
        if (session != null) {
            return false;
        }
        // Worked through: calcAudioSize(1) is 32000 bytes per second, times 100 divided by 1000
        // gives 3200.
        final int size = calcAudioSize(1) * BUFFER_MS / 1000;
        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate.getValue(),
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(size, AudioRecord.getMinBufferSize(sampleRate.getValue(),
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
            record.startRecording();
        } catch (RuntimeException e) {
            if (listener != null) {
                listener.onException(e);
            }
            return false;
        }
        session = new Thread("AIAudioRecord") {
            @Override
            public void run() {
                byte[] buffer = new byte[size];
                // Each thread runs only while it is the current session; stop sets session to
                // null, which ends the loop after the read in progress.
                while (session == this) {
                    int read = record.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        // A negative count is an AudioRecord error code. stop ends the loop, so
                        // the AudioRecord is still released below.
                        stop();
                        if (listener != null) {
                            listener.onException(new RuntimeException("AudioRecord read error " + read));
                        }
                    } else if (read > 0 && session == this && listener != null) {
                        // The same array is refilled on every read, and only the first read bytes
                        // are valid, so a listener that keeps audio must copy it.
                        listener.onBufferReceived(buffer, read);
                    }
                }
                record.stop();
                record.release();
                if (listener != null) {
                    listener.onRecordStopped();
                    listener.onRecordReleased();
                }
            }
        };
        // Called on the caller's thread before the reader starts, so it always comes before the
        // first buffer.
        if (listener != null) {
            listener.onRecordStarted();
        }
        session.start();
        return true;
    }

    @Override
    public void stop() {
        session = null;
    }

    @Override
    public void cancel() {
        stop();
    }

    @Override
    public void setAIRecordListener(AIRecordListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isRecording() {
        return session != null;
    }

    @Override
    public AISampleRate getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getAudioChannel() {
        return 1;
    }

    @Override
    public int getAudioEncoding() {
        // Bytes per sample for 16-bit PCM.
        return 2;
    }

    @Override
    public int calcAudioSize(int recordTime) {
        // Bytes for recordTime seconds: 1 channel × 16000 Hz × 2 bytes × seconds, so 60 s gives
        // 1920000.
        return getAudioChannel() * sampleRate.getValue() * getAudioEncoding() * recordTime;
    }
}
