/*
 * Carries the JSON string for a native semantic build. The constructor sets coreType
 * "cn.semantic", native type and callback 12, setWordSeqs keeps only non-empty input, and toJSON
 * writes it as "wordSeqs" before delegating to ResParams.
 */
package com.quavador.param;

import android.text.TextUtils;

import com.quavador.common.JSONUtil;
import com.quavador.common.Log;
import com.quavador.res.ResParams;

import org.json.JSONObject;

/**
 * 语义构建引擎请求参数类。参数为结果字段定义的json字符串。
 *
 */
public class LocalSemanticParams extends ResParams {

    public static final String TAG = LocalSemanticParams.class
            .getCanonicalName();

    private String wordSeqs;

    public LocalSemanticParams() {
        super();
        setCoreType("cn.semantic");
        setCallbackType(12);
        setType("native");
    }

    public String getwordSeqs() {
        return wordSeqs;
    }

    /**
     * 语义构建的json字符串
     * <p/>
     */
    public void setWordSeqs(String wordSeqs) {
        // Null or empty input is logged and the earlier value is kept.
        if (TextUtils.isEmpty(wordSeqs)) {
            Log.e(TAG, "Invalid wordSeqs");
            return;
        }
        this.wordSeqs = wordSeqs;
    }

    @Override
    public JSONObject toJSON() {
		JSONUtil.putQuietly(params,"wordSeqs", wordSeqs);
        return super.toJSON();
    }

}
