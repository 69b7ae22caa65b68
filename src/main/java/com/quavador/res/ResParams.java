/*
 * Builds and parses the JSON request that ResEngine passes to the engine. It holds core server
 * settings, an "app" section of device info with the user id, the "request" body, an "extra"
 * section holding callback_type and an "audio" section. The string constructor reads these
 * sections back, and toString serializes the object through toJSON.
 */
package com.quavador.res;

import com.quavador.AIEngineConfig;
import com.quavador.common.JSONUtil;
import com.quavador.common.Util;
import com.quavador.param.BaseRequestParams;
import com.quavador.param.CoreParams;
import com.quavador.params2.AudioParams;
import com.quavador.params2.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资源引擎信息参数
 *
 */

public class ResParams extends BaseRequestParams {
    public final static String KEY_EXTRA = "extra";// 本地参数
    private AudioParams mAudioParams;
    private CoreParams serverParams = new CoreParams();
    private DeviceInfo appParams;

    public ResParams() {
        appParams = new DeviceInfo();
        mAudioParams = new AudioParams();
        // With no context set, the user id becomes a placeholder that ResEngine.start later
        // replaces.
        if (AIEngineConfig.getContext() != null) {
            this.setUserId(Util.getUserId(AIEngineConfig.getContext()));
        } else {
            this.setUserId("unknown_user_id");
        }
    }

    /**
     * A missing coreProvideType defaults the type to "cloud", and only the sections present are
     * applied. A malformed string or a section of the wrong type stops parsing at that point,
     * keeping the fields already read. Without an "app" section, no user id is set here.
     */
    public ResParams(String params) {
        appParams = new DeviceInfo();
        mAudioParams = new AudioParams();

        try {
            JSONObject allParams = new JSONObject(params);
            this.setType(allParams.optString("coreProvideType", "cloud"));
            if (allParams.has("app")) {
                this.setUserId(allParams.getJSONObject("app").optString("userId", "unknown_user_id"));
            }
            if (allParams.has("request")) {
                this.params = allParams.getJSONObject("request");
            }
            // optInt gives 0 as the callback type when callback_type is absent.
            if (allParams.has(KEY_EXTRA)) {
                // 读取本地参数
                setCallbackType(allParams.getJSONObject(KEY_EXTRA).optInt("callback_type"));
            }
            if (allParams.has("audio")) {
                // optString gives an empty audio type when audioType is absent.
                String audioType = allParams.getJSONObject("audio").optString("audioType");
                mAudioParams.setAudioType(audioType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getAudioType() {
        return mAudioParams.getAudioType();
    }

    public CoreParams getServerParams() {
        return serverParams;
    }

    public DeviceInfo getAppParams() {
        return appParams;
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject json = new JSONObject();
        JSONUtil.putQuietly(json, serverParams.toJSON());
        JSONUtil.putQuietly(json, "app", appParams.getDeviceInfo());

        // REQUEST 参数
        JSONUtil.putQuietly(json, "request", params);

        // extra-->callbackType
        JSONObject extra = new JSONObject();
        // callback_type is nested under extra, where the string constructor reads it, so
        // serializing and re-parsing keeps the callback type.
        JSONUtil.putQuietly(extra, "callback_type", getCallbackType());
        JSONUtil.putQuietly(json, KEY_EXTRA, extra);
        JSONUtil.putQuietly(json, "audio", mAudioParams.getJson());
        return json;
    }

    public void setType(String type) {
        serverParams.setType(type);
    }

    public String getType() {
        return serverParams.getType();
    }

    public void setUserId(String userId) {
        appParams.setUserId(userId);
    }

    public String getUserId() {
        return appParams.getUserId();
    }

    public String toString() {
        return toJSON().toString();
    }

}
