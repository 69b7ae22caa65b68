/*
 * Configures native wakeup with local recognition: callback 11, coreType "cn.wakeupasr", VAD off
 * and a maximum speech time of 0.
 */
package com.quavador.param;

import com.quavador.speech.SpeechParams;

public class LocalWakeupLocalASRParams extends SpeechParams {

    public LocalWakeupLocalASRParams(){
        setCallbackType(11);
        setType("native");
        setCoreType("cn.wakeupasr");
        setVadEnable(false);
        super.setMaxSpeechTimeS(0);
    }
}
