/*
 * Holds three request options in mutable fields and serializes them on demand. Every toJSON call
 * builds a fresh object, so a later setter call does not change JSON that was already produced.
 */
package com.quavador.param;

import com.quavador.common.JSONUtil;

import org.json.JSONObject;

/**
 * Where a request runs and which of VAD and volume it uses. toJSON writes the keys coreProvideType,
 * vadEnable and volEnable (1 or 0), which the String constructors of SpeechParams and ResParams
 * read back.
 */
public class CoreParams {

    /**
     * Defaults are cloud processing with VAD and volume off, so an untouched instance writes
     * "cloud", 0 and 0.
     */
    private String type = "cloud";
    private boolean vadEnable = false;
    private boolean volEnable = false;

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setVadEnable(boolean vadEnable) {
        this.vadEnable = vadEnable;
    }

    public boolean isVadEnable() {
        return vadEnable;
    }

    public void setVolEnable(boolean volEnable) {
        this.volEnable = volEnable;
    }

    public boolean isVolEnable() {
        return volEnable;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        JSONUtil.putQuietly(json, "coreProvideType", type);
        // Booleans become 1 or 0; for example, VAD on and volume off give vadEnable 1 and
        // volEnable 0.
        JSONUtil.putQuietly(json, "vadEnable", vadEnable ? 1 : 0);
        JSONUtil.putQuietly(json, "volEnable", volEnable ? 1 : 0);
        return json;
    }
}
