/*
 * Adds a user grammar and user key to cloud recognition parameters under coreType "cn.gram.usr".
 * Both are written with the userId only in toJSON, before CloudASRParams adds env.
 */
package com.quavador.param;

import android.text.TextUtils;

import com.quavador.common.JSONUtil;
import com.quavador.common.Log;

import org.json.JSONObject;

/**
 * 语法识别引擎的参数类，主要参数为userkey和上传的bnf格式语法。
 *
 * @see CloudGrammarParams
 */
public class GrammarASRParams extends CloudASRParams {

    public static final String TAG = GrammarASRParams.class.getCanonicalName();

    private String grammar;

    private String userKey4;


    public GrammarASRParams() {
        super();
        setCoreType("cn.gram.usr");
        setCallbackType(8);
    }

    public String getGrammar() {
        return grammar;
    }

    /**
     * 可接受的语法字符串有两种：
     * <ul>
     * <li>字符串符合简易EBNF格式,如"(借我)?(小度小度|度秘米粒)(我想听){$singer}(唱歌){$song}";</li>
     * <li>语法编译返回的userkey.</li>
     *
     * </ul>
     */
    public void setGrammar(String grammar) {
        // Rejects null or empty input with a log entry and keeps the earlier grammar.
        if (TextUtils.isEmpty(grammar)) {
            Log.e(TAG, "Invalid grammar");
            return;
        }
        this.grammar = grammar;
    }

    @Override
    public String getUserKey() {
        return userKey4;
    }

    @Override
    public void setUserKey(String userKey) {
        // Accepts any value, null included; it is kept separately from the parent's userKey, so
        // env gets no userkey entry.
        this.userKey4 = userKey;
    }

    @Override
    public JSONObject toJSON() {
        JSONUtil.putQuietly(params,"userkey", userKey4);
        JSONUtil.putQuietly(params, "userid", getUserId());
        JSONUtil.putQuietly(params,"ebnf", grammar);
        return super.toJSON();
    }
}
