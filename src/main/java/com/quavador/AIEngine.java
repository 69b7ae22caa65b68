/*
 * Wraps the native aiengine library: a static block loads it when the class is first used, static
 * native methods expose the raw calls, and each instance holds one native engine handle. The
 * handle from createEngine is passed to each later start, feed, stop and cancel call, so
 * createEngine must run first. deleteEngine frees the handle and resets the field to 0.
 */
package com.quavador;

import android.text.TextUtils;

import com.quavador.common.Logger;

/**
 * aiengine JNI服务类
 */
public class AIEngine {

    static {
        // If loading fails, the error is only logged, so the class still initializes and the first
        // native call then throws UnsatisfiedLinkError.
        try {
            Logger.debug("AIEngine", "before load aiengine library");
            String path = System.getProperty("java.library.path");
            Logger.debug("AIEngine", "library path = " + path);
            System.loadLibrary("aiengine");
            Logger.debug("AIEngine", "after load aiengine library");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("QuavaDor Error", "Please check useful libaiengine.so, and put it in your libs dir!");
        }
    }

    /**
     * init engine sdk
     *
     * @param cfg
     * @return
     */
    public static native int sdk_init(String cfg);


    /**
     * JNI call aiengine_opt
     *
     * @param option
     * @param buf
     * @param len
     * @param ctx
     * @return
     */
    public static native int aiengine_opt(int option, byte[] buf, int len, Object ctx);

    /**
     * JNI call aiengine_get_error_text
     *
     * @param error
     * @return
     */
    public static native String aiengine_get_error_text(int error);


    public static native long aiengine_new(String cfg, aiengine_callback callback);

    public static native int aiengine_start(long engine, String cfg, byte[] buf);

    public static native int aiengine_feed(long engine, byte[] buf, int len);

    public static native int aiengine_stop(long engine);

    public static native int aiengine_cancel(long engine);

    public static native void aiengine_delete(long engine);

    public static native void sdk_destroy();

    /**
     * Native engine handle; it is 0 before createEngine and after deleteEngine.
     */
    private long engine = 0;

    /**
     * aiengine 回调接口
     */
    public interface aiengine_callback {
        /**
         * @param id      引擎ID
         * @param type    引擎类型
         * @param json    json类型字符串
         * @param binsize 数据的长度
         * @return
         */
        int run(byte[] id, int type, byte[] json, int binsize);
    }

    public final long createEngine(String cfg, aiengine_callback cb) {
        engine = aiengine_new(cfg, cb);
        Logger.debug("AIEngine", "AIEngine.new():" + engine);
        return engine;
    }

    public final String startEngine(String cfg) {
        // An empty or null config skips the native start and yields null, the same result as a
        // failed start.
        if (TextUtils.isEmpty(cfg))
            return null;
        // The native call writes the record id into this 64-byte buffer. Unused bytes stay zero,
        // and trim below strips those NUL characters because they fall below the space character.
        byte[] recordId = new byte[64];
        Logger.debug("AIEngine", "AIEngine.start():" + engine);
        int err = aiengine_start(engine, cfg, recordId);
        // Only negative codes count as failure; zero or a positive code returns the record id.
        if (err < 0) {
            Logger.error("AIEngine", "AIEngine.start() failed! Error code: " + err);
            return null;
        }
        return new String(recordId).trim();
    }

    public final int feedAudio(byte[] buf) {
        // The whole array is fed, so the length passed always equals buf.length.
        return aiengine_feed(engine, buf, buf.length);
    }

    public final int stopEngine() {
        Logger.debug("AIEngine", "AIEngine.stop():" + engine);
        return aiengine_stop(engine);
    }

    public final int cancelEngine() {
        Logger.debug("AIEngine", "AIEngine.cancel():" + engine);
        return aiengine_cancel(engine);
    }

    public final void deleteEngine() {
        Logger.debug("AIEngine", "AIEngine.delete():" + engine);
        aiengine_delete(engine);
        Logger.debug("AIEngine", "AIEngine.delete() finished:" + engine);
        engine = 0;
    }
}
