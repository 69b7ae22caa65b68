/*
 * Holds audio format settings in a JSON object that the constructor fills with defaults and the
 * setters then edit. Most getters read back from that same object, but the sample rate enum and
 * the packet duration are kept in fields.
 */
package com.quavador.params2;

import com.quavador.AISampleRate;
import com.quavador.QuavaDorUtil;
import com.quavador.RuntimeFlags;

import org.json.JSONObject;

/**
 * 音频参数设置类。
 *
 */
public final class AudioParams {
    public static final int DEFAULT_VALUE = RuntimeFlags.echoMode;
    private JSONObject json;
    private int packetDuration;
    private AISampleRate sampleRate;

    /**
     * Defaults are one channel, wav, 2 sample bytes, 16K sample rate and a packet duration of 100.
     */
    public AudioParams() {
        this.json = new JSONObject();
        QuavaDorUtil.putJson(this.json, "channel", 1);
        setAudioType("wav");
        QuavaDorUtil.putJson(this.json, "sampleBytes", 2);
        setSampleRate(AISampleRate.SAMPLE_RATE_16K);
        this.packetDuration = 100;
    }

    public final void setAudioType(String audioType) {
        QuavaDorUtil.putJson(this.json, "audioType", audioType);
    }

    public final void setCompress(String compress) {
        QuavaDorUtil.putJson(this.json, "compress", compress);
    }

    public final String getCompress() {
        return this.json.optString("compress", null);
    }

    public final String getAudioType() {
        return this.json.optString("audioType", null);
    }

    public final void setQuality(int quality) {
        QuavaDorUtil.putJson(this.json, "quality", quality);
    }

    public final void setComplexity(int complexity) {
        QuavaDorUtil.putJson(this.json, "complexity", complexity);
    }

    /**
     * optInt yields 0 when complexity was never set.
     */
    public final int getComplexity() {
        return this.json.optInt("complexity");
    }

    /**
     * The enum is kept for getSampleRate and its numeric getValue goes into the JSON; a null
     * argument throws NullPointerException on getValue.
     */
    public final void setSampleRate(AISampleRate sampleRate) {
        this.sampleRate = sampleRate;
        QuavaDorUtil.putJson(this.json, "sampleRate", sampleRate.getValue());
    }

    public final AISampleRate getSampleRate() {
        return this.sampleRate;
    }

    public final void resetPacketDuration() {
        this.packetDuration = 100;
    }

    public final int getPacketDuration() {
        return this.packetDuration;
    }

    /**
     * Returns the live object, so edits made by the caller show up in later getters and in
     * toString.
     */
    public final JSONObject getJson() {
        return this.json;
    }

    public final String toString() {
        return this.json.toString();
    }
}
