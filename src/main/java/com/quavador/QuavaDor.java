/*
 * Holds the SDK's process-wide static state: the application context, app keys, echo cancellation
 * settings and microphone count. init stores the context and keys, then passes the ProfParams
 * string to the native sdk_init. The other setters only update static fields, and setEchoEnable
 * also updates RuntimeFlags.echoMode.
 */
package com.quavador;

import android.content.Context;

import com.quavador.common.Logger;
import com.quavador.params.ProfParams;

/**
 * aispeech初始化类
 */
public class QuavaDor {
    private static Context context;
    private static String TAG = "QuavaDor";
    /**
     * 是否打开aec
     */
    public static boolean ECHO_ENABLE = false;
    /**
     * aec配置文件
     */
    public static String ECHO_CFG_FILE = "";
    /**
     * aec数据保存路径
     */
    public static String AEC_SAVED_PATH = "";
    /**
     * appkey
     */
    public static String appKey = "";
    /**
     * secretKey
     */
    public static String secretKey = "";
    /**
     * 麦克风个数
     */
    public static int REC_CHANNEL = 1;

    /**
     * sdk 初始化
     *
     * @param context sdk上下文对象
     * @param appKey_ 开发者注册得到的appKey
     * @param secretKey_ 开发者注册得到的secretKey
     * @return 成功返回0 否则失败
     */
    public static int init(Context context, String appKey_, String secretKey_) {
        // The context and keys are stored before sdk_init, and they stay set even when it returns
        // an error.
        QuavaDor.context = context;
        appKey = appKey_;
        secretKey = secretKey_;
        ProfParams profParams = new ProfParams();
        Logger.debug(TAG, profParams.toString());
        int ret = AIEngine.sdk_init(profParams.toString());
        // The native library turns a nonzero code into text for the log only; the raw code is
        // returned to the caller.
        if (ret == 0)
            Logger.debug(TAG, "sdk init ok");
        else
            Logger.debug(TAG, "sdk init error : " + AIEngine.aiengine_get_error_text(ret));
        return ret;
    }

    /**
     * 打开log信息
     */
    public static void openLog() {
        // Turns on both the RuntimeFlags switches and the Logger switches, so SDK logging and
        // verbose engine logging open together.
        RuntimeFlags.logEnabled = true;
        RuntimeFlags.logVerbose = true;
        Logger.enabled = true;
        Logger.verbose = true;
    }

    /**
     * 引擎错误码描述
     *
     * @param error 错误码
     * @return 错误描述
     */
    public static String getErrorText(int error) {
        return AIEngine.aiengine_get_error_text(error);
    }

    /**
     * aec是否打开
     *
     * @param echo_en_
     */
    public static void setEchoEnable(boolean echo_en_) {
        ECHO_ENABLE = echo_en_;
        // RuntimeFlags.echoMode is computed from ECHO_ENABLE only once, when that class loads, so
        // it follows later changes only through this setter. Assigning ECHO_ENABLE directly leaves
        // echoMode unchanged.
        RuntimeFlags.echoMode = (ECHO_ENABLE ? 12 : 16);
    }

    /**
     * aec配置文件内容
     *
     * @param cfg
     */
    public static void setEchoCfgFile(String cfg) {
        ECHO_CFG_FILE = cfg;
    }

    /**
     * aec文件保存路径
     *
     * @param path
     */
    public static void setAecSavedPath(String path) {
        AEC_SAVED_PATH = path;
    }

    /**
     * 麦克风个数
     *
     * @param channel
     */
    public static void setRecChannel(int channel) {
        REC_CHANNEL = channel;
    }

    /**
     * 应用上下文对象
     * @return
     */
    public static Context getContext() {
        return context;
    }
}
