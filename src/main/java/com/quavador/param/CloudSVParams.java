/*
 * Extends cloud recognition parameters for voiceprint requests with a mode, a threshold and a user
 * key. Setters reject out-of-range or empty values by logging and keeping the earlier value.
 * toJSON writes svMode, userid, userkey and threshold, then CloudASRParams adds env. The key lives
 * in userKey2, so CloudASRParams sees no userKey.
 */
package com.quavador.param;

import android.text.TextUtils;

import com.quavador.common.JSONUtil;
import com.quavador.common.Log;

import org.json.JSONObject;

/**
 * 声纹引擎的请求参数类。对于声纹而言，AISpeech提供两个模式，训练模式和识别模式。在这两个模式下需要的请求参数略有不同。
 */
public class CloudSVParams extends CloudASRParams {

    public static final String TAG = CloudSVParams.class.getCanonicalName();

    private int svMode = 1;
    private String userKey2;
    private float threshold = 1f;

    public CloudSVParams() {
        super();
        // Overwrites the coreType key that the parent constructor set.
        setCoreType("sv.cloud");
    }

    /**
     * 设置声纹训练、识别的模式
     *
     * @param svMode <h4>可取值</h4>
     *               <ul>
     *               <li>SV_MODE_TRAIN = 0, 声纹训练模式，用于训练出声纹模型</li>
     *               <li>SV_MODE_DETECT = 1 < 缺省 >，声纹识别模式，用于确认当前说话人的声纹模型</li>
     *               <li>SV_MODE_DELETE = 2, 声纹模型删除模式</li>
     *               </ul>
     *
     */
    public void setSvMode(int svMode) {
        // Both bounds are inclusive, so 0, 1 and 2 are accepted.
        if (svMode > 2 || svMode < 0) {
            Log.e(TAG, "Invalid svMode");
            return;
        }
        this.svMode = svMode;
    }

    /**
     * 设置userKey，不能为空。
     */
    @Override
    public void setUserKey(String userKey) {
        // Null or empty input is logged and ignored, so userKey2 stays null until a non-empty key
        // arrives.
        if (TextUtils.isEmpty(userKey)) {
            Log.e(TAG, "Invalid userKey");
            return;
        }
        this.userKey2 = userKey;
    }

    /**
     * 设置声纹识别阈值[0-2]
     *
     * @param threshold
     */
    public void setThreshold(float threshold) {
        // Accepts 0 through 2 inclusive; an out-of-range value keeps the default of 1 or the last
        // valid one.
        if (threshold > 2 || threshold < 0) {
            Log.w(TAG, "Invalid threshold");
            return;
        }
        this.threshold = threshold;
    }

    @Override
    public JSONObject toJSON() {
        JSONUtil.putQuietly(params,"svMode", svMode);
        JSONUtil.putQuietly(params,"userid", getUserId());
        JSONUtil.putQuietly(params, "userkey", userKey2);
        JSONUtil.putQuietly(params, "threshold", threshold);
        return super.toJSON();
    }

    public int getSvMode() {
        return svMode;
    }

    @Override
    public String getUserKey() {
        return userKey2;
    }

    public float getThreshold() {
        return threshold;
    }


}
