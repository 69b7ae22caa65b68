/*
 * Maps between sample rates in Hz and the single supported constant; every unknown rate falls back
 * to 16 kHz.
 */
package com.quavador;

/**
 * The audio sample rates the SDK supports.
 */
public enum AISampleRate {
    /**
     * The only rate, so any AIAudioRecord records at 16000 Hz.
     */
    SAMPLE_RATE_16K(16000);

    private final int value;

    AISampleRate(int value) {
        this.value = value;
    }

    /** The rate in Hz. */
    public int getValue() {
        return value;
    }

    /**
     * The constant for a rate in Hz. A rate that is not supported (0 when a config leaves it out)
     * gives the 16 kHz default.
     */
    public static AISampleRate toAISampleRate(int value) {
        for (AISampleRate rate : values()) {
            if (rate.value == value) {
                return rate;
            }
        }
        // For example, 8000 or 44100 also gives SAMPLE_RATE_16K, so callers never get null.
        return SAMPLE_RATE_16K;
    }
}
