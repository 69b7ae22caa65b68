/*
 * Switches one recognition request between local grammar decoding and cloud recognition, and uses
 * SharedPreferences to remember the hashCode of the last accepted grammar. setGrammar compares a
 * new grammar with that stored hash to tell the caller whether compiling is needed. toJSON builds
 * userkey from the userId and the stored hash, then picks coreType by mode.
 */
package com.quavador.param;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.common.JSONUtil;
import com.quavador.common.Log;

import org.json.JSONObject;

/**
 * 双解码识别引擎的参数类，可在离线语法识别与在线识别之间切换。
 */
public class DoubleDecodeASRParams extends CloudASRParams {

    public static final String TAG = DoubleDecodeASRParams.class.getCanonicalName();
    // 设置本地公共存储全局变量

    private SharedPreferences prefs = AIEngineConfig.getContext()
            .getSharedPreferences("QUAVADOR_PREF", Context.MODE_PRIVATE);
    // 识别语法字符串
    private String grammar;
    // 识别模式； 0------本地模式 1------在线模式
    private int mode;

    /**
     * @return boolean <编译动作是否可进行>
     */
    public boolean setGrammar(String grammarBnf) {

        if (TextUtils.isEmpty(grammarBnf)) {
            Log.e(TAG, "Invalid grammar");
            return false;
        }

        this.grammar = grammarBnf;
        // The grammar field is updated even when the method later returns false.
        String newHashcode = grammarBnf.hashCode() + "";
        // 取出最近上次编译的hash值
        String localHashcode = prefs.getString("QUAVADOR_PREFKEY_USERKEY_ID",
                null);
        Log.i(TAG, "grammar= " + grammarBnf);
        Log.i(TAG, "local_grammar_hash= " + localHashcode);
        // If the stored hash equals the new grammar's hashCode the method returns false; a first
        // grammar or a changed one stores the new hash and returns true.
        if (localHashcode != null) {
            // 对比这次和最近一次的
            if (newHashcode.equals(localHashcode)) {
                // 内容相同，不会执行编译动作
                return false;
            }
        }
        // 不同认为内容可以执行编译，这时更新本地公共存储
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("QUAVADOR_PREFKEY_USERKEY_ID", newHashcode);
        editor.commit();
        return true;
    }

    /**
     * 设置识别模式 1 表示在线识别,0 表示离线语法识别，非法值时按1处理
     */
    public void setMode(int mode) {
        // Out-of-range values select cloud mode 1 instead of keeping the earlier mode; without any
        // call, mode keeps its default 0 and toJSON uses local decoding.
        if (mode < 0 || mode > 1) {
            Log.e(TAG, "Invalid mode");
            this.mode = 1;
            return;
        }
        this.mode = mode;
        Log.i(TAG, "set mode = " + mode);
    }

    public int getMode() {
        return mode;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = this.params;
        SharedPreferences prefs = AIEngineConfig.getContext()
                .getSharedPreferences("QUAVADOR_PREF", Context.MODE_PRIVATE);
        // userkey 由 userId 与上次保存的语法hash值拼成
        String userKey = getUserId()
                + prefs.getString("QUAVADOR_PREFKEY_USERKEY_ID", null);
        JSONUtil.putQuietly(json,"userkey", userKey);
        // 采用离线语法识别
        if (mode == 0) {
            // coreType is rewritten on every call, so switching mode between calls changes the
            // request; ebnf is only written in local mode, but an earlier local-mode call leaves
            // it in params.
            setCoreType("gram.decode");
            Log.i(TAG, "set core type = gram.decode");
            JSONUtil.putQuietly(json,"ebnf", grammar);
            return super.toJSON();
        }
        // 采用在线语法识别
        if (mode == 1) {
            setCoreType("cn.asr.rec");
            Log.i(TAG, "set core type = cn.asr.rec");
        }
        return super.toJSON();
    }

    public String getGrammar() {
        return grammar;
    }
}
