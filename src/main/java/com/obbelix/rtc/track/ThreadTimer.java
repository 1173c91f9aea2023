/*
 * Times work per thread: markStart stores a nanoTime reading in a ThreadLocal, and elapsed
 * converts the time since that thread's own mark.
 */
package com.obbelix.rtc.track;

import java.util.concurrent.TimeUnit;

public class ThreadTimer {
    static ThreadLocal<Long> startTimes = new ThreadLocal<>();

    public static void markStart() {
        startTimes.set(System.nanoTime());
    }

    public static long elapsed(TimeUnit timeUnit) {
        // Without an earlier markStart on this thread, get() returns null and unboxing it throws.
        long elapsed = System.nanoTime() - startTimes.get();
        return timeUnit.convert(elapsed, TimeUnit.NANOSECONDS);
    }

    public static long elapsedMillis() {
        return elapsed(TimeUnit.MILLISECONDS);
    }
}
