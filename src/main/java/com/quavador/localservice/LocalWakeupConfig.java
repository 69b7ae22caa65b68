/*
 * Settings for the "cn.wakeup" core. The constructor writes defaults: return mode 1, no WAV cache,
 * a 16K sample rate and stop-audio-on-wakeup on. Combined wakeup configs in this package change
 * the return mode and cache mode after it is built.
 */
package com.quavador.localservice;

import com.quavador.AISampleRate;
import com.quavador.common.JSONUtil;

/**
 * 唤醒配置 使用方法： LocalWakeupConfig config = new LocalWakeupConfig();
 * config.setResDir(dir); config.setNetBinFile(binfile);
 */
public class LocalWakeupConfig extends BaseLocalConfig {

    public static final String KEY_WAKE_UP_RET_MODE = "wakeupRetMode";
    public static final String KEY_USE_WAV_CACHE = "useWavCache";
    public static final String KEY_STOP_AUDIO_ON_WAKEUP = "stopOnWakeup";

    public static final int WAKE_UP_RET_MODE_1 = 1;
    public static final int WAKE_UP_RET_MODE_2 = 2;
    /**
     * Values for the useWavCache key.
     */
    public static final int NOT_USE_WAV_CACHE = 0;
    public static final int USE_WAV_CACHE = 1;

    /**
     * Mirrors the "stopOnWakeup" JSON entry so the getter needs no parsing; the setter updates
     * both together.
     */
    private boolean stopAudioOnWakeUp = true;

    public LocalWakeupConfig() {
        setCoreType("cn.wakeup");
        setWakeUpRetMode(WAKE_UP_RET_MODE_1);
        setUseWavCache(NOT_USE_WAV_CACHE);
        setSampleRate(AISampleRate.SAMPLE_RATE_16K);
        setStopAudioOnWakeUpSuccess(true);
    }

    // 唤醒词模型文件
    public void setNetBinFile(String binPath) {
        JSONUtil.putQuietly(config, "netBinFile", binPath);
    }

    public boolean isStopAudioOnWakeUpSuccess() {
        return stopAudioOnWakeUp;
    }

    public void setStopAudioOnWakeUpSuccess(boolean stopAudioOnWakeUp) {
        this.stopAudioOnWakeUp = stopAudioOnWakeUp;
        JSONUtil.putQuietly(config, KEY_STOP_AUDIO_ON_WAKEUP, stopAudioOnWakeUp);
    }

    // 设置唤醒返回模式
    public void setWakeUpRetMode(int retMode) {
        JSONUtil.putQuietly(config, KEY_WAKE_UP_RET_MODE, retMode);
    }

    // 设置是否使用音频缓存
    protected final void setUseWavCache(int useWavCache) {
        JSONUtil.putQuietly(config, KEY_USE_WAV_CACHE, useWavCache);
    }

    // 设置采样率
    public void setSampleRate(AISampleRate sampleRate) {
        // Stores the rate's numeric value, not the enum.
        JSONUtil.putQuietly(config, "sampleRate", sampleRate.getValue());
    }

}
