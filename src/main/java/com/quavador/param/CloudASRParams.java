/*
 * Builds parameters for a cloud sentence recognition request. The constructor writes defaults,
 * most setters only store fields, and toJSON packs those fields into one semicolon-separated "env"
 * string before delegating to SpeechParams. Subclasses replace coreType, and several override the
 * userKey accessors with their own fields, which leaves this class's userKey empty in those
 * subclasses so no userkey entry reaches env.
 */
package com.quavador.param;

import android.text.TextUtils;

import com.quavador.common.JSONUtil;
import com.quavador.speech.SpeechParams;

import org.json.JSONObject;

/**
 * 在线一句话识别引擎的请求参数父类。
 *
 * @see CustomASRParams
 * @see GrammarASRParams
 * @see DoubleDecodeASRParams
 */
public class CloudASRParams extends SpeechParams {

    private int rtMode = 0; //0 非实时模式， 1 半实时模式 2 实时模式
    private int attachUrl = 0;

    public void setAttachUrl(int attachUrl) {
        this.attachUrl = attachUrl;
        JSONUtil.putQuietly(params, "attachUrl", attachUrl);
    }

    public int getAttachUrl() {
        return attachUrl;
    }

    // 识别结果个数，仅在1<nbest<=10时写入; 缺省值为1
    private int nBest = 1;
    // 是否使用rec_text类型返回结果
    private boolean useTxtPost = false;
    // 实现return_type:rec_wrd的格式定制： 比如用空格隔开,暂时只支持\” \”
    private String recWrdSep = "";

    private String userKey = "";


    public CloudASRParams() {
        setCallbackType(8);
        setVadEnable(true);
        setCoreType("cn.asr.rec");
        setType("cloud");
        setAttachUrl(0);
        setRTMode(0);
        setRes("comm");
    }

    /**
     * Stored without a range check; toJSON drops values outside 2..10, so 1, 0 or 11 leave nbest
     * out of env.
     */
    public void setNBest(int nBest) {
        this.nBest = nBest;
    }

    /**
     * 设置引擎返回字符结果的分隔方式。 传入"divied by space"时按空格分隔。
     */
    public void setUseRecWrdSep(String recSepType) {
        // Only the exact string "divied by space" sets the separator; any other value, null
        // included, leaves the previous separator unchanged.
        if (TextUtils.equals(recSepType, "divied by space")) {
            this.recWrdSep = "\" \"";
        }
    }

    public void setUseTxtPost(boolean useTxtPost) {
        this.useTxtPost = useTxtPost;
    }

    /**
     * 设置userKey，非空时写入env字段。
     */
    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    /**
     * 指定本次ASR的实时模式(RTMode=0、1或2)
     */
    public void setRTMode(int rtMode) {
        // Stored without a check; values other than 1 and 2 add no frame-split or VAD-restart
        // entries in toJSON.
        this.rtMode = rtMode;
    }

    public int getRTMode() {
        return rtMode;
    }

    @Override
    public JSONObject toJSON() {
        // env is rebuilt from scratch on every call and overwrites the previous "env" key, so
        // repeated calls do not pile up entries. Example: nBest 3, useTxtPost false, userId "u1",
        // rtMode 2 gives nbest=3;use_txtpost=0;userid="u1";use_frame_split= 1;use_vad_restart= 1;
        JSONObject json = this.params;
        StringBuilder envB = new StringBuilder();

        if (1 < nBest && nBest <= 10) {
            envB.append("nbest=" + nBest + ";");
        }

        envB.append("use_txtpost=" + (useTxtPost ? 1 : 0) + ";");

        if (!TextUtils.isEmpty(recWrdSep)) {
            envB.append("rec_wrd_sep=" + recWrdSep + ";");
        }
        if (!TextUtils.isEmpty(getUserId())) {
            envB.append("userid=\"" + getUserId() + "\";");
        }
        if (!TextUtils.isEmpty(userKey)) {
            envB.append("userkey=\"" + userKey + "\";");
        }
        // rtMode为1或2时启用分帧，为2时同时启用VAD重启
        if (rtMode != 0) {
            if (rtMode == 1) {
                envB.append("use_frame_split= 1;");
                envB.append("use_vad_restart= 0;");
            } else if (rtMode == 2) {
                envB.append("use_frame_split= 1;");
                envB.append("use_vad_restart= 1;");
            }
        }


        JSONUtil.putQuietly(json, "env", envB.toString());
        return super.toJSON();
    }

    public String getUserKey() {
        return userKey;
    }

}
