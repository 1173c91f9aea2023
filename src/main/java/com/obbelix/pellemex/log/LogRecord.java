/*
 * Mutable holder for one queued log line; LogFileWriter.enqueue fills it, and writeRecord clears
 * it before it goes back to the reuse pool.
 */
package com.obbelix.pellemex.log;

public class LogRecord {
    long time;
    String tag;
    String message;
    long threadId;
    String threadName;

    LogRecord() {
    }

    void fill(long time, String tag, String message, long threadId, String threadName) {
        this.time = time;
        this.tag = tag;
        this.message = message;
        this.threadId = threadId;
        this.threadName = threadName;
    }

    void clear() {
        message = null;
        tag = null;
        threadName = null;
        threadId = 0;
        time = 0;
    }
}
