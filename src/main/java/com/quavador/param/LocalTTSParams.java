/*
 * Configures native speech synthesis with coreType "cn.sent.syn", writing speech rate and text
 * into params as soon as they are set. The audio type is always wav, and toJSON adds nothing to
 * what TTSParams returns.
 */
package com.quavador.param;

import com.quavador.common.JSONUtil;
import com.quavador.tts.TTSParams;

import org.json.JSONObject;

/**
 * 本地语音合成引擎的请求参数。
 *
 */
public class LocalTTSParams extends TTSParams {

    private int speechRate;
    public static final int NORMAL_SPEED = 5;


    public static final String WAV_TYPE = "wav";
    private String refText;

    public LocalTTSParams() {
        setType("native");
        setCoreType("cn.sent.syn");
        setCallbackType(0);
        // Writes the default rate 5 into params at construction, so a request carries speechRate
        // even if the setter is never called.
        setSpeechRate(NORMAL_SPEED);
    }

    public int getSpeechRate() {
        return speechRate;
    }

    public void setSpeechRate(int speechRate) {
        this.speechRate = speechRate;
        JSONUtil.putQuietly(params, "speechRate", speechRate);
    }

    @Override
    public String getRefText() {
        return refText;
    }

    @Override
    public void setRefText(String refText) {
        this.refText = refText;
        JSONUtil.putQuietly(params,"refText", refText);
    }

    @Override
    public String getAudioType() {
        return WAV_TYPE;
    }



    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        return json;
    }
}
