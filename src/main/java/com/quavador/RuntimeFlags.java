package com.quavador;

/**
 * sdk引擎配置参数
 */
public final class RuntimeFlags {
    /**
     * sdk的log是否打开
     */
    public static boolean logEnabled = false;
    /**
     * 引擎log是否打开
     */
    public static boolean logVerbose = false;

    // 12 when echo is enabled, otherwise 16
    public static int echoMode = QuavaDor.ECHO_ENABLE ? 12 : 16;
}
