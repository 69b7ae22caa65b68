/*
 * Combines a wakeup config and a cloud recognition engine config into one "cn.wakeupasr" config
 * with useCloud set to 1. Each setter turns its input into JSON when called, and toJSON embeds
 * both as strings under "wakeupJson" and "asrCloudJson". toJSON needs both setters to have run
 * first.
 */
package com.quavador.localservice;

import com.quavador.AIEngineConfig;
import com.quavador.common.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 唤醒+在线识别配置 使用方法：
 *
 * LocalWakeupCloudASRConfig config = new LocalWakeupCloudASRConfig();
 * config.setResDir(dir); config.setCloudASRConfig(cloudASRconfig);
 * config.setWakeupConfig(wakeupConfig);
 */
public class LocalWakeupCloudASRConfig extends BaseLocalConfig {

    private static String wakeupJsonKey = "wakeupJson";
    private static String asrCloudJsonKey = "asrCloudJson";
    private static String useCloudKey = "useCloud";
    private static String asrCloudTimeoutKey = "asrCloudTimeout";

    private JSONObject wakeupJson;
    private JSONObject asrCloudJson;
    private LocalWakeupConfig wakeupConfig;
    public final static int USE_CLOUD = 1;
    public final static int ASR_CLOUD_TIMEOUT = 20;

    public LocalWakeupCloudASRConfig() {
        setCoreType("cn.wakeupasr");
        JSONUtil.putQuietly(config, useCloudKey, USE_CLOUD);
        // Default timeout of 20, stored under "asrCloudTimeout".
        setASRCloudTimeout(ASR_CLOUD_TIMEOUT);
    }

    public void setASRCloudTimeout(int timeout) {
        JSONUtil.putQuietly(config, asrCloudTimeoutKey, timeout);
    }

    public void setWakeupConfig(LocalWakeupConfig wakeupConfig) {
        this.wakeupConfig = wakeupConfig;
        // Renaming the core type makes the wakeup config's toJSON wrap its settings under
        // "wakeupJson", which toJSON below unwraps. Return mode 1 and no WAV cache are forced on
        // the caller's object.
        this.wakeupConfig.setCoreType(wakeupJsonKey);
        this.wakeupConfig.setWakeUpRetMode(LocalWakeupConfig.WAKE_UP_RET_MODE_1);
        this.wakeupConfig.setUseWavCache(LocalWakeupConfig.NOT_USE_WAV_CACHE);
        wakeupJson = this.wakeupConfig.toJSON();
    }

    public void setCloudASRConfig(AIEngineConfig config) {
        // The config is rebuilt from its string form, so turning VAD off changes only the copy.
        AIEngineConfig cloudASRConfig = new AIEngineConfig(AIEngineConfig.getContext(), config.toString());
        cloudASRConfig.setVadEnable(false);
        this.asrCloudJson = cloudASRConfig.toJSON();
    }

    public JSONObject toJSON() {
        try {
            // The cloud config is stored whole, while the wakeup JSON is unwrapped from its key
            // first.
            JSONUtil.putQuietly(config, asrCloudJsonKey, this.asrCloudJson.toString());
            JSONUtil.putQuietly(config, wakeupJsonKey, wakeupJson.getJSONObject(wakeupJsonKey).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return super.toJSON();
    }

    /**
     * Needs setWakeupConfig to have been called.
     */
    public boolean isStopAudioOnWakeUpSuccess() {
        return wakeupConfig.isStopAudioOnWakeUpSuccess();
    }
}
