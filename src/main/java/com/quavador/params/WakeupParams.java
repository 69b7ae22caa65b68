/*
 * Core parameters with coreType cn.wakeup; toJson adds nothing to CoreParams.
 */
package com.quavador.params;

import org.json.JSONObject;

public final class WakeupParams extends CoreParams {

    public WakeupParams() {
        setCoreType("cn.wakeup");
    }

    @Override
    public final JSONObject toJson() {
        return super.toJson();
    }
}
