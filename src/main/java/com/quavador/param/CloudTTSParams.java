/*
 * Configures cloud speech synthesis. The constructor sets mp3 output and the Chinese sentence
 * coreType, setters write text and coreType into params immediately, and toJSON attaches the
 * nested audio settings under "audio" after TTSParams has built its JSON.
 */
package com.quavador.param;

import com.quavador.common.JSONUtil;
import com.quavador.tts.TTSParams;

import org.json.JSONObject;

/**
 * 在线语音合成引擎的请求参数父类。合成的语音风格、音色、发音人都可以在请求参数中进行设置。
 *
 */
public class CloudTTSParams extends TTSParams {


    private AudioParams audioParams = new AudioParams();

    public static final String TTS_AUDIO_TYPE = "mp3";

    public static final String CORE_TYPE_CN_SENT = "cn.sent.syn";
    public static final String CORE_TYPE_EN = "en.syn";

    private String refText;

    public CloudTTSParams() {

        audioParams.setAudioType(TTS_AUDIO_TYPE);
        setType("cloud");
        setCoreType(CORE_TYPE_CN_SENT);
        setCallbackType(0);
    }

    @Override
    public String getRefText() {
        return refText;
    }
    /**
     * 设置在线语音合成的文本。
     */
    @Override
    public void setRefText(String refText) {
        this.refText = refText;
        JSONUtil.putQuietly(params,"refText", refText);
    }

    /**
     * 语音合成输入的文本默认为汉语
     *
     * @param lang (0-中文,1-英文,其他值按中文)
     */
    public void setTTSLanguage(int lang) {

        // Any value other than 1 falls back to the Chinese coreType; each call overwrites the same
        // coreType key.
        switch (lang) {
            case 0:
                setCoreType(CORE_TYPE_CN_SENT);
                break;
            case 1:
                setCoreType(CORE_TYPE_EN);
                break;

            default:
                setCoreType(CORE_TYPE_CN_SENT);
                break;
        }

    }


    /**
     * 封装音频参数，用户可设置不同的合成风格
     * @return
     */
    public AudioParams getAudioParams(){
        // Returns the held instance, so changes made on it appear in the next toJSON and in
        // getAudioType.
        return audioParams;
    }

    @Override
    public String getAudioType() {
        return audioParams.getAudioType();
    }

    @Override
    public JSONObject toJSON() {
        // The audio object is serialized on each call, so its latest state is used.
        JSONObject json = super.toJSON();
        JSONUtil.putQuietly(json,"audio", audioParams.toJSON());
        return json;
    }

}
