/*
 * Sends each log line first to an optional process-wide LogListener and then to Android logcat.
 * verbose and info reach logcat only while the static logToLogcat flag is true, with verbose
 * written at debug level. warn and error go to logcat whatever that flag says.
 */
package com.obbelix.rtc.pellemex;

import android.util.Log;

public class Logger {

    public static boolean logToLogcat = true;

    /**
     * Single static listener shared by all callers; setting a new one replaces the old, and null
     * turns listener output off.
     */
    private static LogListener listener;

    public interface LogListener {
        void verbose(String tag, String msg);
        void info(String tag, String msg);
        void warn(String tag, String msg);
        void error(String tag, String msg);
    }

    public static void setLogListener(LogListener listener) {
        Logger.listener = listener;
    }

    public static void verbose(String tag, String msg) {
        if (listener != null) {
            listener.verbose(tag, msg);
        }
        if (logToLogcat) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (listener != null) {
            listener.info(tag, msg);
        }
        if (logToLogcat) {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (listener != null) {
            listener.warn(tag, msg);
        }
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (listener != null) {
            listener.error(tag, msg);
        }
        Log.e(tag, msg);
    }
}
