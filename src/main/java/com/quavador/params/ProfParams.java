/*
 * Builds a JSON object that holds a single "prof" block. That block's enable field is 1 or 0,
 * taken from RuntimeFlags.logVerbose.
 */
package com.quavador.params;

import com.quavador.QuavaDorUtil;
import com.quavador.RuntimeFlags;

import org.json.JSONObject;

/**
 * <code>ProfParams</code> contains parameters used to prof the sdk.
 */
public final class ProfParams {

    /**
     * Read once, when the object is created; later changes to the flag do not affect it.
     */
    private boolean profEnabled = RuntimeFlags.logVerbose;

    private JSONObject buildProfJson() {
        JSONObject parentJson = new JSONObject();
        JSONObject prof = new JSONObject();
        // true is written as 1 and false as 0.
        QuavaDorUtil.putJson(prof, "enable", (profEnabled ? 1 : 0));
        QuavaDorUtil.putJson(prof, "output", "");
        QuavaDorUtil.putJson(parentJson, "prof", prof);
        return parentJson;
    }

    @Override
    public final String toString() {
        return buildProfJson().toString();
    }
}
