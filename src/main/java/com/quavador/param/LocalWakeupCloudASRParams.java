/*
 * Configures native wakeup followed by cloud recognition, with VAD off and a maximum speech time
 * of 0.
 */
package com.quavador.param;

import com.quavador.common.JSONUtil;
import com.quavador.speech.SpeechParams;

import org.json.JSONObject;

public class LocalWakeupCloudASRParams extends SpeechParams {

    public static final String KEY_ASR_CLOUD_PARAM = "asrCloudParam";

    public LocalWakeupCloudASRParams() {
        setCallbackType(11);
        setType("native");
        setCoreType("cn.wakeupasr");
        setVadEnable(false);
        super.setMaxSpeechTimeS(0);

    }


    @Override
    public JSONObject toJSON() {
        // A fresh default CloudASRParams is built on each call and embedded as a string, so no
        // settings from this object reach it.
        CloudASRParams params = new CloudASRParams();
        JSONUtil.putQuietly(this.params, KEY_ASR_CLOUD_PARAM, params.toString());
        return super.toJSON();
    }

}
