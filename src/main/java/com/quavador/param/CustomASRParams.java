/*
 * Adds a custom grammar and user key to cloud recognition parameters under coreType "cn.gram.cus".
 * Both are stored in fields and written with the userId only when toJSON runs, after which
 * CloudASRParams builds env.
 */
package com.quavador.param;

import android.text.TextUtils;

import com.quavador.common.JSONUtil;
import com.quavador.common.Log;

import org.json.JSONObject;

/**
 * 自定义语法识别引擎的参数类。自定义语法识别是指在语音识别过程中，使用特定字符串作为语法来设定搜索网络，以优化搜索过程。
 *
 */
public class CustomASRParams extends CloudASRParams {

    public static final String TAG = CustomASRParams.class.getCanonicalName();

    private String grammar;

    /**
     * Kept apart from the parent's userKey, so the parent never puts this key into env.
     */
    private String userKey3;


    public CustomASRParams() {
        super();
        setCoreType("cn.gram.cus");
        setCallbackType(8);
    }

    public String getGrammar() {
        return grammar;
    }

    /**
     * 可接受的语法字符串有两种：
     *
     * <ul>
     * <li>字符串符合简易EBNF格式,如"(借我)?(小度小度|度秘米粒)(我想听){$singer}(唱歌){$song}";</li>
     * <li>语法编译返回的userkey.</li>
     * </ul>
     */
    public void setGrammar(String grammar) {
        // Empty or null input is logged and ignored, leaving any earlier grammar in place.
        if (TextUtils.isEmpty(grammar)) {
            Log.e(TAG, "Invalid grammar");
            return;
        }
        this.grammar = grammar;
    }

    @Override
    public String getUserKey(){
        return userKey3;
    }
    @Override
    public void setUserKey(String userKey) {
        // Unlike setGrammar, accepts null or empty input without a check.
        this.userKey3 = userKey;
    }

    @Override
    public JSONObject toJSON() {
        // 接受userKey和ebnf
        JSONUtil.putQuietly(params,"userkey", userKey3);
        JSONUtil.putQuietly(params,"userid", getUserId());
        JSONUtil.putQuietly(params,"ebnf", grammar);
        return super.toJSON();
    }
}
