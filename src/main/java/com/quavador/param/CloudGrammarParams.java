/*
 * Prepares a cloud grammar compile request: setGrammar stores the EBNF text, and toJSON derives
 * userkey from userId plus the grammar's hashCode, writes it along with the text as "ebnf", then
 * delegates to ResParams.
 */
package com.quavador.param;

import android.text.TextUtils;

import com.quavador.common.JSONUtil;
import com.quavador.common.Log;
import com.quavador.res.ResParams;

import org.json.JSONObject;

/**
 * 在线语法编译引擎的请求参数类。语法编译是指将语法描述(简易EBNF格式)送至后台进行编译的过程。
 *
 * @see {@link LocalGrammarParams}
 */
public class CloudGrammarParams extends ResParams {

    public static final String TAG = CloudGrammarParams.class.getCanonicalName();

    private String grammar;

    private String userKey;

    public CloudGrammarParams() {
        super();
        setCoreType("gram.compile");
        setCallbackType(7);
    }

    public String getGrammar() {
        return grammar;
    }



    /**
     * 设置语法规则的字符串内容。
     *
     * @param grammar 语法规则字符串
     */
    public void setGrammar(String grammar) {
        // Null or empty input is logged and ignored, keeping any earlier grammar.
        if (TextUtils.isEmpty(grammar)) {
            Log.e(TAG, "Invalid grammar");
            return;
        }
        this.grammar = grammar;
    }

    @Override
    public JSONObject toJSON() {
        // For userId "u" and a grammar whose hashCode is 42 this yields "u42"; a null grammar
        // leaves only the userId.
        userKey = getUserId() + ((grammar != null) ? grammar.hashCode() : "");
        JSONUtil.putQuietly(params,"userkey", userKey);
        JSONUtil.putQuietly(params,"ebnf", grammar);
        return super.toJSON();
    }
}
