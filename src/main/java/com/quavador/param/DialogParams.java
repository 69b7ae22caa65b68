/*
 * Collects dialog request settings. The constructor selects audio input and coreType "cn.dlg.ita",
 * setters validate and store the input type, text and location string, and toJSON writes them as
 * dlgType, refText and env before delegating to SpeechParams.
 */
package com.quavador.param;

import android.text.TextUtils;

import com.quavador.common.JSONUtil;
import com.quavador.common.Log;
import com.quavador.speech.SpeechParams;

import org.json.JSONObject;

/**
 * 对话引擎的请求参数类。
 */
public class DialogParams extends SpeechParams {

    public static final String TAG = DialogParams.class.getCanonicalName();


    public DialogParams() {
        setCoreType("cn.dlg.ita");
        setDlgType(TYPE_AUDIO);
        callbackType = 10;
    }


    public void setDlgType(int type) {
        // Only the two type constants are accepted; other values are logged and the current type
        // is kept.
        if (type != TYPE_AUDIO && type != TYPE_TEXT) {
            Log.e(TAG, "Invalid dlgType");
            return;
        }
        this.dlgType = type;
    }


    private String env;

    // 1 音频 3 文本
    private int dlgType;


    public static final int TYPE_AUDIO = 0x01;
    public static final int TYPE_TEXT = 0x03;
    private String refText;


    public void setRefText(String refText) {
        // Null or empty text is logged and ignored, keeping any earlier text.
        if (TextUtils.isEmpty(refText)) {
            Log.e(TAG, "Invalid refText");
            return;
        }
        this.refText = refText;
    }

    /**
     * 设置地理位置信息
     * @param city 所在城市
     * @param loc  地址字段内容
     * @param latitude 纬度
     * @param longitude 经度
     */
    public void setEnv(String city,String loc,float latitude,float longitude){

        StringBuilder sb = new StringBuilder();

        // Null city or loc becomes an empty quoted value rather than the text null. Example: city
        // null, loc "x", latitude 1.5, longitude 2.0 gives
        // city="";loc="x";latitude=1.5;longitude=2.0;
        city = city == null ? "" : city;
        loc = loc == null ? "" : loc;

        sb.append("city=\"").append(city).append("\";");
        sb.append("loc=\"").append(loc).append("\";");
        sb.append("latitude=").append(latitude).append(";");
        sb.append("longitude=").append(longitude).append(";");

        this.env = sb.toString();
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = this.params;

        JSONUtil.putQuietly(json,"dlgType", dlgType);

        JSONUtil.putQuietly(json,"refText", refText);

        JSONUtil.putQuietly(json,"env", env);

        return super.toJSON();
    }


}
