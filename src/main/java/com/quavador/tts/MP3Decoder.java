/*
 * Each chunk's bytes are appended to pending. decode scans pending for layer III headers and takes
 * each frame's length from its header. Only when the whole frame is present does it point feedPos
 * and feedEnd at the frame, so the Bitstream's input stream yields exactly those bytes. Decoded
 * samples are copied into the caller's pcm, and unused bytes move to the front of pending for the
 * next call. init must run before decode, and release closes the bitstream.
 */
package com.quavador.tts;

import com.quavador.common.Logger;

import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Decodes MP3 (layer III) data that arrives in chunks to 16-bit PCM with jlayer. One Bitstream and
 * one Decoder serve the whole stream. A frame is decoded only once all its bytes are in; a partial
 * frame waits for the next chunk. A chunk of zeros (the caller's 800-byte end block) ends the
 * stream: it decodes nothing itself and drops what is left over.
 */
final class MP3Decoder {

    /** kbit/s by bitrate index: MPEG-1, then MPEG-2 and 2.5. */
    private static final int[][] BITRATES = {
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    /** Hz by version bits (2.5, reserved, 2, 1) and rate index. */
    private static final int[][] RATES = {{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}};
    /** Most samples one frame gives. */
    private static final int FRAME_SAMPLES = 1152;

    /**
     * Buffered input: only the first pendingLength bytes are valid, and the array only grows.
     */
    private byte[] pending = new byte[0];
    private int pendingLength;
    /** The frame the bitstream reads next: pending[feedPos..feedEnd). */
    private int feedPos, feedEnd;
    private Bitstream bitstream;
    private javazoom.jl.decoder.Decoder decoder;

    void init() {
        // Reads past feedEnd return -1, so the bitstream cannot run into the next frame or stale
        // bytes.
        bitstream = new Bitstream(new InputStream() {
            @Override
            public int read() {
                return feedPos < feedEnd ? pending[feedPos++] & 0xFF : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                if (feedPos >= feedEnd) {
                    return -1;
                }
                int n = Math.min(len, feedEnd - feedPos);
                System.arraycopy(pending, feedPos, b, off, n);
                feedPos += n;
                return n;
            }
        });
        decoder = new javazoom.jl.decoder.Decoder();
    }

    /**
     * Decodes the whole frames now in, into pcm; returns the number of samples written. work is not
     * needed: jlayer decodes into a buffer of its own.
     */
    int decode(byte[] data, int length, short[] pcm, short[] work) {
        // A chunk counts as the end only if every byte is zero; a zero-length chunk also counts,
        // because the loop does not run.
        boolean end = true;
        for (int i = 0; i < length && end; i++) {
            end = data[i] == 0;
        }
        if (!end) {
            if (pendingLength + length > pending.length) {
                // Grows to twice the needed size: 300 pending plus 500 new in a 600-byte array
                // gives 1600, so small chunks rarely reallocate.
                byte[] grown = new byte[(pendingLength + length) * 2];
                System.arraycopy(pending, 0, grown, 0, pendingLength);
                pending = grown;
            }
            System.arraycopy(data, 0, pending, pendingLength, length);
            pendingLength += length;
        }
        int count = 0;
        int pos = 0;
        // Needs four header bytes and room for a full frame of samples. When pcm is nearly full,
        // the rest waits in pending, or is dropped after the end chunk.
        while (pos + 4 <= pendingLength && count + FRAME_SAMPLES <= pcm.length) {
            int size = frameSize(pos);
            if (size == 0) {
                pos++; // not a frame header: look for one further on
                continue;
            }
            // The frame is incomplete, so it stays in pending from pos on until the next chunk.
            if (pos + size > pendingLength) {
                break;
            }
            feedPos = pos;
            feedEnd = pos + size;
            // pos moves past the frame before decoding, so a frame that fails is not tried again.
            pos += size;
            try {
                Header header = bitstream.readFrame();
                if (header != null) {
                    SampleBuffer out = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                    System.arraycopy(out.getBuffer(), 0, pcm, count, out.getBufferLength());
                    count += out.getBufferLength();
                }
            } catch (JavaLayerException e) {
                Logger.warn("MP3Decoder", "frame skipped: " + e);
            }
            // closeFrame runs after both success and failure, before the next frame is read.
            bitstream.closeFrame();
        }
        // After the end chunk the leftover is dropped; otherwise bytes from pos on move to the
        // front, so 1000 pending bytes with pos 835 keep 165.
        pendingLength = end ? 0 : pendingLength - pos;
        System.arraycopy(pending, pos, pending, 0, pendingLength);
        return count;
    }

    /** The length of the layer III frame whose header is at pending[pos], or 0 if there is none. */
    private int frameSize(int pos) {
        int b1 = pending[pos + 1] & 0xFF;
        int b2 = pending[pos + 2] & 0xFF;
        // Per the MPEG audio header, byte 1 holds the version bits, and byte 2 holds the bitrate
        // index, the sample-rate index and the padding bit.
        int version = (b1 >> 3) & 3;
        int bitrate = b2 >> 4;
        int rate = (b2 >> 2) & 3;
        // Rejects a missing sync byte, a byte 1 without the remaining sync bits or layer III, the
        // reserved version, free-format or invalid bitrate, and the reserved rate.
        if ((pending[pos] & 0xFF) != 0xFF || (b1 & 0xE6) != 0xE2 || version == 1 || bitrate == 0
                || bitrate == 15 || rate == 3) {
            return 0;
        }
        // For example, MPEG-1 at 128 kbit/s and 44100 Hz gives 144000 * 128 / 44100 = 417 bytes,
        // or 418 with padding.
        return (version == 3 ? 144000 : 72000) * BITRATES[version == 3 ? 0 : 1][bitrate] / RATES[version][rate]
                + ((b2 >> 1) & 1);
    }

    void release() {
        try {
            // A close failure is only logged.
            bitstream.close();
        } catch (JavaLayerException e) {
            Logger.warn("MP3Decoder", e.toString());
        }
    }
}
