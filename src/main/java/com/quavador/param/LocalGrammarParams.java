/*
 * Describes a native grammar compile request. The constructor sets coreType "cn.grammar", native
 * type and a default output name. Setters store the output name, grammar and user dictionary path
 * after rejecting null or empty input, and toJSON writes all three before delegating to ResParams.
 */
package com.quavador.param;

import android.text.TextUtils;

import com.quavador.common.JSONUtil;
import com.quavador.common.Log;
import com.quavador.res.ResParams;

import org.json.JSONObject;

/**
 * 本地语法编译引擎的请求参数类。语法编译将传入特定格式的语法规则，输出为二进制语法规则文件，供本地识别使用。
 *
 * @see {@link CloudGrammarParams}
 */
public class LocalGrammarParams extends ResParams {

    public static final String TAG = LocalGrammarParams.class.getCanonicalName();

    private String outputName;
    public static final String DEFAULT_OUTPUT_NAME = "local.net.bin";
    private String grammar;

    private String userDict;

    public LocalGrammarParams() {
        super();
        setCoreType("cn.grammar");
        setCallbackType(7);
        setType("native");
        setOutputName(DEFAULT_OUTPUT_NAME);
    }

    public String getOutputName() {
        return outputName;
    }

    public String getGrammar() {
        return grammar;
    }

    /**
     * 设置语法文件输出名称，不能为空
     */
    public void setOutputName(String name) {
        // An empty name is logged and ignored, so the default output name stays in force.
        if (TextUtils.isEmpty(name)) {
            Log.e(TAG, "Invalid outputName");
            return;
        }
        this.outputName = name;
    }

    /**
     * 设置本地语法编译的语法规则字符串。
     */
    public void setGrammar(String grammar) {
        if (TextUtils.isEmpty(grammar)) {
            Log.e(TAG, "Invalid grammar");
            return;
        }
        this.grammar = grammar;
    }

    /**
     * 设置用户字典文本路径，不能为空。
     */
    public void setUserDict(String userDict) {
        // Stays null until a non-empty path is set.
        if (TextUtils.isEmpty(userDict)) {
            Log.e(TAG, "Invalid user dict");
            return;
        }
        this.userDict = userDict;
    }

    @Override
    public JSONObject toJSON() {
        // Keys are rewritten on every call, so later setter calls take effect in the next toJSON.
        JSONUtil.putQuietly(params,"outputName", outputName);
        JSONUtil.putQuietly(params,"grammar", grammar);
        JSONUtil.putQuietly(params,"userDict", userDict);
        return super.toJSON();
    }
}
