package com.quavador.common;

import android.util.Log;

import com.quavador.RuntimeFlags;

/**
 * The <code>Logger</code> class provides control of log and supports
 * {@link Log}, which provides the basic classes and methods to debug logging.
 */
public final class Logger {

    /**
     * Debug and info obey this switch, while warn and error log regardless of it. The default is
     * read from RuntimeFlags.logEnabled when the class loads, and it can be changed at run time.
     */
    public static boolean enabled = RuntimeFlags.logEnabled;
    public static boolean verbose = false;

    /**
     * Send a {@link Log#DEBUG} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public static void debug(String tag, String message) {
        if (enabled) {
            Log.println(Log.DEBUG, tag, message);
        }
    }

    /**
     * Send an {@link Log#INFO} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public static void info(String tag, String message) {
        if (enabled) {
            Log.println(Log.INFO, tag, message);
        }
    }

    /**
     * Send an {@link Log#WARN} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public static void warn(String tag, String message) {
        // Not gated by enabled, so warnings are printed even when logging is switched off.
        Log.println(Log.WARN, tag, message);
    }

    /**
     * Send an {@link Log#ERROR} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public static void error(String tag, String message) {
        // Like warn, errors ignore the enabled switch.
        Log.println(Log.ERROR, tag, message);
    }

    /** Same as {@link #debug(String, String)}. */
    public static void d(String tag, String message) {
        debug(tag, message);
    }

    /** Same as {@link #warn(String, String)}. */
    public static void w(String tag, String message) {
        warn(tag, message);
    }

    /** Same as {@link #error(String, String)}. */
    public static void e(String tag, String message) {
        error(tag, message);
    }
}
