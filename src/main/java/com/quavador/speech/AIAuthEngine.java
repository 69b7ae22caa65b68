/*
 * Runs device authorization through native engine option calls and keeps one shared instance that
 * holds the authorization parameters. init copies the provision file, records where serial-number
 * files may live, asks the engine which device identifier the authorization expects, and stores
 * that identifier. doAuth and the check methods then serialize the parameters and pass them to the
 * engine, where a zero return means success. Failed checks store the engine's error text for
 * getErrorText. The automatic check calls the engine only once per instance, tracked by a shared
 * flag.
 */
package com.quavador.speech;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.QuavaDor;
import com.quavador.common.Util;
import com.quavador.common.Logger;
import com.quavador.export.listeners.AIAuthListener;
import com.quavador.params.AuthParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AIAuthEngine {
    public static final String TAG = "AIAuthEngine";
    private Context context;
    private String errorText;
    private AIAuthListener authListener;
    private AuthParams authInfo;
    /**
     * Set by any check that reaches the engine; once true, automatic checks return false without
     * calling the engine again.
     */
    private volatile boolean authChecked = false;
    private static volatile AIAuthEngine instance = null;

    private AIAuthEngine() {
        context = QuavaDor.getContext();
        authInfo = new AuthParams(context);
    }

    /**
     * Synchronized, so concurrent first calls build only one instance; after destroy the reference
     * is null and the next call builds a fresh one with the flag cleared.
     */
    public static synchronized AIAuthEngine getInstance() {
        if (instance == null) {
            instance = new AIAuthEngine();
        }
        return instance;
    }

    public void setTimeOut(int time) {
        authInfo.setTimeout(time);
    }

    public void setUserId(String userId) {
        authInfo.setUserId(userId);
    }

    public String getErrorText() {
        return errorText;
    }

    /**
     * Sends the serialized parameters with option 0. For example, innerCheckAuth followed by
     * isAuthed calls the engine twice, because only the automatic path (isAutoAuth true) is
     * skipped once the flag is set.
     */
    private synchronized boolean checkAuth2(boolean isAutoAuth) {
        boolean authed;
        if (isAutoAuth && authChecked) {
            authed = false;
        } else {
            Logger.d(TAG, "checkAuth()");
            authChecked = true;
            String json = authInfo.toString();
            byte[] byteArray = json.getBytes();
            // 选项 0：检查认证
            int ret_init = AIEngine.aiengine_opt(0, byteArray,
                    byteArray.length, context);
            Logger.e(TAG, "code is " + ret_init);
            if (ret_init == 0) {
                authed = true;
            } else {
                // Only written on failure, so a later success leaves the previous error text in
                // place.
                errorText = AIEngine.aiengine_get_error_text(ret_init);
                Logger.e(TAG, "checkAuth is not authed : " + AIEngine.aiengine_get_error_text(ret_init));
                authed = false;
            }
        }
        return authed;
    }

    /**
     * 判断是否已经认证过。
     *
     * @return 是否认证成功
     */
    public boolean isAuthed() {
        Logger.d(TAG, "isAuthed()");
        return checkAuth2(false);
    }

    public void innerCheckAuth() {
        // Discards the result; callers read getErrorText or call isAuthed, which always calls the
        // engine.
        checkAuth2(true);
    }

    /**
     * 添加认证监听器
     */
    public void setOnAuthListener(AIAuthListener authListener) {
        this.authListener = authListener;
    }

    /**
     * 进行认证
     */
    public boolean doAuth() {
        Logger.d(TAG, "doAuth()");
        boolean authed;
        String json = authInfo.toString();
        byte[] buffer = json.getBytes();
        // 选项 1：执行认证
        int authResult = AIEngine.aiengine_opt(1, buffer,
                buffer.length, context);
        // The listener is called on the caller's thread, and only when one is set.
        if (authResult == 0) {
            authed = true;
            if (authListener != null) {
                authListener.onAuthSuccess();
            }
        } else {
            authed = false;
            // The failure message is the buffer passed to the engine, decoded with the platform
            // default charset.
            String msg = new String(buffer);
            Logger.e(TAG, "is not authed : " + msg);
            if (authListener != null) {
                authListener.onAuthFailed(msg);
            }
        }
        return authed;
    }

    public void init() throws FileNotFoundException {
        // 准备证书文件，失败时返回 -1
        int initResult = authInfo.getParams().copyProvisionFile(context);
        // copyProvisionFile returns -1 on failure, which stops init before any device data is
        // collected.
        if (initResult == -1) {
            throw new FileNotFoundException("70913证书文件准备失败，请检查provision.file文件是否存放在assets目录下");
        }
        // Serial-number locations are comma-separated: the resource directory first, then external
        // storage when it is mounted, e.g. "<resDir>/.serialNum,<extDir>/.serialNum".
        String sernumFile = Util.getResourceDir(context) + File.separator + ".serialNum";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                sernumFile = sernumFile + "," + Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator + ".serialNum";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        authInfo.setSerialNumber(sernumFile);
        String deviceId = "";
        String type_procode = "";
        byte[] buffer =
                authInfo.buildBaseJson().toString().getBytes();
        // 选项 2：获取认证类型
        int ret_type = AIEngine.aiengine_opt(2, buffer,
                buffer.length, context);
        // On error the type string stays empty, no branch below matches, and the device id is
        // stored as "".
        if (ret_type != 0) {
            Logger.e(TAG, "getAuthType error : "
                    + AIEngine.aiengine_get_error_text(ret_type));
        } else {
            // The engine's answer is read back from the same buffer that carried the request.
            type_procode = new String(buffer);
        }

        // 按认证类型选取设备标识
        if (type_procode.contains("mac")) {
            // Keywords are tested in the order mac, imei, android_os_build_serial, android_id, so
            // a type string with several keywords uses the first match.
            String ethMacAddress = Util.getEthMacAddress();
            if (!TextUtils.isEmpty(ethMacAddress)) {
                deviceId = ethMacAddress;
                Logger.d(TAG, "eth mac address : " + deviceId);
            } else {
                // Used whenever the Ethernet address is empty, even if this one is empty too.
                String wifiMacAddress = Util.getWIFIMacAddress(context);
                deviceId = wifiMacAddress;
                Logger.d(TAG, "wifi mac address : " + deviceId);
            }
        } else if (type_procode.contains("imei")) {
            String imei = Util.getIMEI(context);
            if (!TextUtils.isEmpty(imei)) {
                deviceId = imei;
                Logger.d(TAG, "imei :" + deviceId);
            }
        } else if (type_procode.contains("android_os_build_serial")) {
            String serial = Build.SERIAL;
            if (!TextUtils.isEmpty(serial)) {
                deviceId = Build.SERIAL;
                Logger.d(TAG, "serial number :" + deviceId);
            }
        } else if (type_procode.contains("android_id")) {
            String androidId = Settings.System.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId)) {
                deviceId = androidId;
                Logger.d(TAG, "android id :" + deviceId);
            }
        }
        // May be empty when no identifier was found.
        authInfo.setDeviceId(deviceId);
        Logger.d(TAG, authInfo.toString());
    }

    /**
     * After this call the old object has null parameters, so its setters and auth methods would
     * throw NullPointerException; callers must fetch a new instance.
     */
    public void destroy() {
        authListener = null;
        authInfo = null;
        instance = null;
        context = null;
    }
}
