package com.obbelix.rtc.pellemex;

/**
 * App-side log front end; messages go through Logger, so they reach its listener and logcat the
 * same way.
 */
public class YtLog {

    /**
     * Follows logToLogcat; warn below always reaches logcat.
     */
    public static void verbose(String tag, String msg) {
        Logger.verbose(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Logger.warn(tag, msg);
    }
}
