/*
 * Strips a canonical 44-byte RIFF/WAVE header so the remaining bytes can be used as raw PCM; the
 * class holds only static helpers.
 */
package com.quavador.common;

import java.nio.charset.StandardCharsets;

/**
 * WAV helpers.
 */
public final class WavFileWriter {

    private static final int HEADER_SIZE = 44;

    private WavFileWriter() {
    }

    /**
     * Drops a 44-byte RIFF/WAVE header from the front of data. Data without one, and null, come
     * back unchanged.
     */
    public static byte[] removeWaveHeader(byte[] data) {
        // Arrays shorter than 44 bytes cannot hold the header, so they pass through like data
        // whose tags at offsets 0 and 8 differ.
        if (data == null || data.length < HEADER_SIZE
                || !"RIFF".equals(new String(data, 0, 4, StandardCharsets.US_ASCII))
                || !"WAVE".equals(new String(data, 8, 4, StandardCharsets.US_ASCII))) {
            return data;
        }
        // Exactly 44 bytes are always dropped, so 1044 bytes in give 1000 PCM bytes.
        byte[] pcm = new byte[data.length - HEADER_SIZE];
        System.arraycopy(data, HEADER_SIZE, pcm, 0, pcm.length);
        return pcm;
    }
}
