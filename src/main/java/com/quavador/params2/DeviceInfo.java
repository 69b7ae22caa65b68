/*
 * Builds a device description JSON. Setters add userId, deviceId and a nested deviceInfo object.
 * Every getDeviceInfo or toString call also writes the current sd card, CPU ABI, ROM and Android
 * release values before returning the same live object.
 */
package com.quavador.params2;

import android.os.Build;

import com.quavador.QuavaDorUtil;

import org.json.JSONObject;

/**
 * 设备信息类。
 *
 */
public final class DeviceInfo {
    private String userId;
    private JSONObject json;

    public DeviceInfo() {
        this.json = new JSONObject();
    }

    /**
     * userId is kept both in a field for getUserId and in the JSON.
     */
    public final void setUserId(String userId) {
        this.userId = userId;
        QuavaDorUtil.putJson(this.json, "userId", userId);
    }

    public final String getUserId() {
        return this.userId;
    }

    public final void setDeviceId(String deviceId) {
        QuavaDorUtil.putJson(this.json, "deviceId", deviceId);
    }

    public final void setDeviceInfo(JSONObject deviceInfo) {
        QuavaDorUtil.putJson(this.json, "deviceInfo", deviceInfo);
    }

    public final JSONObject getDeviceInfo() {
        QuavaDorUtil.putJson(this.json, "sdcard", QuavaDorUtil.getSdCardInfo());
        QuavaDorUtil.putJson(this.json, "cpu", Build.CPU_ABI);
        QuavaDorUtil.putJson(this.json, "rom", QuavaDorUtil.getRomInfo());
        QuavaDorUtil.putJson(this.json, "system", Build.VERSION.RELEASE);
        return this.json;
    }

    public final String toString() {
        return getDeviceInfo().toString();
    }
}
