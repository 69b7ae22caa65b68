package com.quavador.params;

import android.content.Context;

import com.quavador.QuavaDor;
import com.quavador.QuavaDorUtil;
import com.quavador.ProvisionFile;

import org.json.JSONObject;

/**
 * The <code>AuthParams</code> class contains parameters
 * used to auth.
 *
 * @see QuavaDor
 */
public final class AuthParams extends BaseParams {

    private Context context;

    private ProvisionFile params;

    /**
     * These defaults are used when no setter is called: an empty serial number and device id, user
     * id "quavador" and timeout 15.
     */
    private String serialNumber = "";
    private String userId = "quavador";
    private int timeout = 15;
    private String deviceId = "";

    /**
     * Creates an AuthParams object.
     *
     * @param context the context used to locate the provision file
     */
    public AuthParams(Context context) {
        this.context = context;
        this.params = new ProvisionFile();
    }

    public final ProvisionFile getParams() {
        return params;
    }

    /**
     * Set serial number to auth.
     *
     * @param serialNumber pointing to the serialNumber
     */
    public final void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Specifies user id included in the auth request.
     */
    public final void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Specifies auth time limit.
     */
    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Builds the nested "auth" object of the full JSON, which holds the device id, user id and
     * timeout.
     */
    private JSONObject buildAuthJson() {
        JSONObject auth = new JSONObject();
        QuavaDorUtil.putJson(auth, "deviceId", deviceId);
        QuavaDorUtil.putJson(auth, "userId", userId);
        QuavaDorUtil.putJson(auth, "timeout", timeout);
        return auth;
    }

    /**
     * Used by toString. It holds everything buildBaseJson writes, plus serialNumber and the nested
     * auth object.
     */
    private JSONObject buildFullJson() {
        JSONObject auth = new JSONObject();
        QuavaDorUtil.putJson(auth, "appKey", QuavaDor.appKey);
        QuavaDorUtil.putJson(auth, "secretKey", QuavaDor.secretKey);
        QuavaDorUtil.putJson(auth, "provision", params.getProvisionPath(context));
        QuavaDorUtil.putJson(auth, "serialNumber", serialNumber);
        QuavaDorUtil.putJson(auth, "auth", buildAuthJson());
        return auth;
    }

    /**
     * Writes only the keys and the provision path. QuavaDor.appKey and secretKey are read at call
     * time, so they must be set before this is called.
     */
    public final JSONObject buildBaseJson() {
        JSONObject auth = new JSONObject();
        QuavaDorUtil.putJson(auth, "appKey", QuavaDor.appKey);
        QuavaDorUtil.putJson(auth, "secretKey", QuavaDor.secretKey);
        // The provision path is resolved against the context given to the constructor.
        QuavaDorUtil.putJson(auth, "provision", params.getProvisionPath(context));
        return auth;
    }

    @Override
    public final String toString() {
        // The returned text is the full JSON, so it contains secretKey.
        return buildFullJson().toString();
    }
}
