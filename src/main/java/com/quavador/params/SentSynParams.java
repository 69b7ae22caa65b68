package com.quavador.params;

import android.text.TextUtils;

import com.quavador.QuavaDorUtil;

import org.json.JSONObject;

/**
 * The <code>SentSynParams</code> class contains parameters
 * used to config the TTS.
 *
 * use {@link #setCoreType(String)} to set the coreType of {@link CoreParams}<br>
 * 
 * use {@link #setResBinPath(String)} to alter the default value of resBinPath<br>
 * 
 * use {@link #setDictPath(String)} to set the dictPath<br>
 * 
 * @see QuavaDor
 */
public final class SentSynParams extends CoreParams {

    /**
     * Optional; it is left out of the JSON when null or empty.
     */
    private String dictPath;

    public SentSynParams() {
        setCoreType("cn.sent.syn");
    }

    public final void setDictPath(String dictPath) {
        this.dictPath = dictPath;
    }

    @Override
    public final JSONObject toJson() {
        // dictPath is written first, then the base class adds resBinPath and coreType. A value
        // written by an earlier call stays even if the path is later cleared.
        if (!TextUtils.isEmpty(dictPath))
            QuavaDorUtil.putJson(json, "dictPath", dictPath);
        return super.toJson();
    }
}
