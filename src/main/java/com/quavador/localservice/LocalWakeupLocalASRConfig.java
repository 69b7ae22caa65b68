/*
 * Combines a LocalWakeupConfig and a LocalASRConfig into one "cn.wakeupasr" config with useCloud
 * set to 0. Each nested config's core type is renamed to its key so that its toJSON wraps its
 * settings under that key. toJSON unwraps each one and stores it as a string.
 */
package com.quavador.localservice;

import com.quavador.common.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 唤醒+本地识别配置 使用方法：
 * 1. 传入LocalASRConfig和LocalWakeupConfig配置

 * LocalWakeupLocalASRConfig config = new LocalWakeupLocalASRConfig();
 * config.setResDir(dir);
 * config.setLocalASRConfig(asrConfig); 
 * config.setWakeupConfig(wakeupConfig);
 */
public class LocalWakeupLocalASRConfig  extends BaseLocalConfig{
	
	private static String wakeupJsonKey = "wakeupJson";
	private static String asrJsonKey = "asrJson";
	private static String useCloudKey = "useCloud";
	
	private JSONObject wakeupJson;
	private JSONObject asrJson;
	
	private LocalWakeupConfig wakeupConfig;

	public LocalWakeupLocalASRConfig(){
		setCoreType("cn.wakeupasr");
		JSONUtil.putQuietly(config, useCloudKey, 0);
	}
	
	public void setWakeupConfig(LocalWakeupConfig wakeupConfig){
		this.wakeupConfig = wakeupConfig;
		this.wakeupConfig.setCoreType(wakeupJsonKey);
		this.wakeupConfig.setWakeUpRetMode(LocalWakeupConfig.WAKE_UP_RET_MODE_1);
		// Unlike the cloud variant, the WAV cache is turned on here.
		this.wakeupConfig.setUseWavCache(LocalWakeupConfig.USE_WAV_CACHE);
		wakeupJson = this.wakeupConfig.toJSON();
	}
	
	public void setLocalASRConfig(LocalASRConfig asrConfig){
		// Changes the caller's config, whose core type becomes "asrJson".
		asrConfig.setCoreType(asrJsonKey);
		asrJson = asrConfig.toJSON();
	}
	
	public JSONObject toJSON() {
		try {
			// If a key is missing, getJSONObject throws; the puts after it are skipped, and the
			// output is still built.
			JSONUtil.putQuietly(config, LocalWakeupLocalASRConfig.asrJsonKey, this.asrJson.getJSONObject(asrJsonKey).toString());
			JSONUtil.putQuietly(config, wakeupJsonKey, this.wakeupJson.getJSONObject(wakeupJsonKey).toString());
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
