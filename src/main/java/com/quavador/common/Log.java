/*
 * Passes every log call to Logger and can mirror lines to one shared file opened by init. Debug
 * and info lines reach the file only while Logger.enabled is true, while warnings and errors reach
 * it whenever a file is open. init and toFile share the class lock, so lines from different
 * threads never interleave.
 */
package com.quavador.common;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * {@link Logger} under the name the older classes use. Each call goes to Logger; after
 * {@link #init(int, Context, String)} with {@link #LOGFILE_DEBUGABLE} set, the lines logged
 * through this class are also appended to a file.
 */
public final class Log {

    /** Whether {@link #init(int, Context, String)} opens a log file. */
    public static boolean LOGFILE_DEBUGABLE = false;

    /**
     * Null until init opens a writable file; from then on it stays open for the life of the
     * process.
     */
    private static FileSink file = null;

    private Log() {
    }

    /**
     * Turns logging on for the given android.util.Log level (debug and info are logged when it is
     * DEBUG or lower) and, when {@link #LOGFILE_DEBUGABLE} is set, opens fileName in
     * {@link Util#getAvaiableExternalDataDir(Context)} for appending.
     */
    public static synchronized void init(int level, Context context, String fileName) {
        // Only a level of DEBUG or below turns logging on. A higher level leaves Logger.enabled as
        // it was, so init never turns it off.
        if (level <= android.util.Log.DEBUG) {
            Logger.enabled = true;
        }
        // Only the first successful init opens a file; later calls return here once one is open.
        if (!LOGFILE_DEBUGABLE || context == null || file != null) {
            return;
        }
        String path = Util.getAvaiableExternalDataDir(context) + File.separator + fileName;
        FileSink sink = new FileSink();
        sink.open(path);
        // If the opened path cannot be written, the sink is closed and no file is used.
        if (new File(path).canWrite()) {
            file = sink;
        } else {
            sink.close();
        }
    }

    public static void d(String tag, String message) {
        Logger.debug(tag, message);
        if (Logger.enabled) {
            toFile("D", tag, message);
        }
    }

    public static void i(String tag, String message) {
        Logger.info(tag, message);
        if (Logger.enabled) {
            toFile("I", tag, message);
        }
    }

    public static void w(String tag, String message) {
        Logger.warn(tag, message);
        // Warnings and errors go to the file even while Logger.enabled is false.
        toFile("W", tag, message);
    }

    public static void e(String tag, String message) {
        Logger.error(tag, message);
        toFile("E", tag, message);
    }

    private static synchronized void toFile(String level, String tag, String message) {
        if (file == null) {
            return;
        }
        // Each line is written as "<time> <level>/<tag>: <message>" with millisecond time, in
        // UTF-8, ending in a newline.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        file.write((time + " " + level + "/" + tag + ": " + message + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
