/*
 * Holds the VAD settings for AIEngineConfig. resource and enable live in fields, while
 * speechLowSeek and strip go straight into the JSON object that toJSON later completes and
 * returns.
 */
package com.quavador;

import com.quavador.common.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "vad" section of AIEngineConfig: its resource, whether it is enabled (1 or 0), and the
 * speechLowSeek and strip settings. The String constructor reads the same keys toJSON writes.
 */
public class VadConfig {

    private String resource = "";
    private int enable = 0;
    /**
     * This object is what toJSON returns, not a copy, so changes made by the caller go into this
     * config's later output.
     */
    private JSONObject json = new JSONObject();

    public VadConfig() {
    }

    public VadConfig(String vadConfig) {
        try {
            // Text that is not JSON, or a speechLowSeek that is not an int, prints a stack trace
            // and keeps the values already read, leaving the rest at their defaults.
            JSONObject config = new JSONObject(vadConfig);
            resource = config.optString("resource", "");
            enable = config.optInt("enable", 0);
            if (config.has("speechLowSeek")) {
                setSpeechLowSeek(config.getInt("speechLowSeek"));
            }
            if (config.has("strip")) {
                setStrip(config.getBoolean("strip"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getResource() {
        return resource;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getEnable() {
        return enable;
    }

    public void setSpeechLowSeek(int speechLowSeek) {
        JSONUtil.putQuietly(json, "speechLowSeek", speechLowSeek);
    }

    public void setStrip(boolean strip) {
        JSONUtil.putQuietly(json, "strip", strip);
    }

    /**
     * resource and enable are written on every call, so changes made through setEnable show up in
     * the next toJSON.
     */
    public JSONObject toJSON() {
        JSONUtil.putQuietly(json, "resource", resource);
        JSONUtil.putQuietly(json, "enable", enable);
        return json;
    }
}
