/*
 * Collects cloud recognition options in fields and turns them into JSON only when getJson is
 * called. That call writes the attach flags as 1 or 0 and rebuilds the env string of
 * semicolon-terminated key=value pairs from the current fields. The constructor sets coreType
 * cn.asr.rec, res comm and the speex audio format. The other setters only change fields, so their
 * values reach the JSON only when getJson runs.
 */
package com.quavador.params2;

import android.text.TextUtils;

import com.quavador.QuavaDorUtil;

import org.json.JSONObject;

public final class CloudAsrParams extends BaseParams2 {
    private boolean attachAudioUrl;
    private int vadRestartMode;
    private String userKey;
    private String custom;
    private int nbest;
    private boolean useTxtPost;
    private boolean useEmotion;
    private boolean useSex;
    private boolean useCnConf;
    private boolean usePinyin;
    private boolean attachApplicationId;
    private boolean attachRecordId;

    public CloudAsrParams() {
        this.vadRestartMode = 0;
        this.nbest = 1;
        this.attachRecordId = true;
        this.attachApplicationId = true;
        this.attachAudioUrl = false;
        this.useTxtPost = false;
        this.userKey = "";
        this.useEmotion = false;
        this.useSex = false;
        this.useCnConf = false;
        this.usePinyin = false;
        this.custom = "";
        super.setCoreType("cn.asr.rec");
        this.attachAudioUrl = false;
        this.vadRestartMode = 0;
        super.setRes("comm");
        super.setAudioFormat("speex");
        super.setName("CloudASRParams");
    }

    public final void setAttachAudioUrl(boolean attachAudioUrl) {
        this.attachAudioUrl = attachAudioUrl;
    }

    /**
     * Only values 2 to 10 are emitted by getJson; the default 1, or any value outside that range,
     * leaves nbest out of env.
     */
    public final void setNbest(int nbest) {
        this.nbest = nbest;
    }

    public final void setUseTxtPost(boolean useTxtPost) {
        this.useTxtPost = useTxtPost;
    }

    public final void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public final void setVadRestartMode(int vadRestartMode) {
        this.vadRestartMode = vadRestartMode;
    }

    public final void setUseEmotion(boolean useEmotion) {
        this.useEmotion = useEmotion;
    }

    public final void setUseSex(boolean useSex) {
        this.useSex = useSex;
    }

    public final void setUseCnConf(boolean useCnConf) {
        this.useCnConf = useCnConf;
    }

    public final void setUsePinyin(boolean usePinyin) {
        this.usePinyin = usePinyin;
    }

    public final void setVersion(String version) {
        super.setVersion(version);
    }

    public final JSONObject getJson() {
        QuavaDorUtil.putJson(this.json, "attachAudioUrl", this.attachAudioUrl ? 1 : 0);
        QuavaDorUtil.putJson(this.json, "attachApplicationId", this.attachApplicationId ? 1 : 0);
        QuavaDorUtil.putJson(this.json, "attachRecordId", this.attachRecordId ? 1 : 0);
        StringBuilder builder = new StringBuilder();
        // For nbest 3 this appends nbest=3; with no quotes around the value.
        if (1 < this.nbest && this.nbest <= 10) {
            builder.append("nbest=" + this.nbest + ";");
        }
        // These five switches are always written; with all defaults env begins
        // use_txtpost=0;use_emotion=0;use_sex=0;use_cn_conf=0;use_pinyin=0;
        builder.append("use_txtpost=" + (this.useTxtPost ? 1 : 0) + ";");
        builder.append("use_emotion=" + (this.useEmotion ? 1 : 0) + ";");
        builder.append("use_sex=" + (this.useSex ? 1 : 0) + ";");
        builder.append("use_cn_conf=" + (this.useCnConf ? 1 : 0) + ";");
        builder.append("use_pinyin=" + (this.usePinyin ? 1 : 0) + ";");
        // userid is taken from getAppUserId() and is omitted when that is empty.
        if (!TextUtils.isEmpty(this.getAppUserId())) {
            builder.append("userid=\"" + this.getAppUserId() + "\";");
        }
        // userkey and custom are wrapped in double quotes and skipped when empty.
        if (!TextUtils.isEmpty(this.userKey)) {
            builder.append("userkey=\"" + this.userKey + "\";");
        }
        if (!TextUtils.isEmpty(this.custom)) {
            builder.append("custom=\"" + this.custom + "\";");
        }

        // Mode 1 turns on frame split with VAD restart off, mode 2 turns both on, and 0 or any
        // other value adds nothing.
        if (this.vadRestartMode != 0) {
            if (this.vadRestartMode == 1) {
                builder.append("use_frame_split= 1;");
                builder.append("use_vad_restart= 0;");
            } else if (this.vadRestartMode == 2) {
                builder.append("use_frame_split= 1;");
                builder.append("use_vad_restart= 1;");
            }
        }
        String env = builder.toString();

        // env is recomputed and overwritten on every call, so each result reflects the field
        // values at that moment.
        QuavaDorUtil.putJson(json, "env", env);
        return super.getJson();
    }
}
