package com.obbelix.rtc.pellemex;

/**
 * App-side log front end; messages go through Logger2, so they reach its listener and logcat the
 * same way.
 */
public class YtLog {

    public static void verbose(String tag, String msg) {
        Logger2.verbose(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Logger2.warn(tag, msg);
    }
}
