/*
 * Gives three shared places to run work: a cached thread pool that grows as needed for parallel
 * tasks, one background looper thread that runs posted tasks one at a time in posting order, and
 * the main thread. The pool and the looper are created on first use and then reused.
 */
package com.obbelix.pellemex.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThreadUtils {
    private static volatile Executor executor;
    private static volatile Handler serialHandler;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final Executor getExecutor() {
        // Double-checked locking: the volatile read skips the lock once the pool is set, and the
        // check inside the lock stops two threads from each creating a pool.
        if (executor != null) {
            return executor;
        }

        synchronized (ThreadUtils.class) {
            if (executor == null) {
                // 无上限
                executor = Executors.newCachedThreadPool();
            }
        }
        return executor;
    }

    public static final Handler getSerialHandler() {
        if (serialHandler != null) {
            return serialHandler;
        }

        synchronized (ThreadUtils.class) {
            if (serialHandler == null) {
                HandlerThread handlerThread = new HandlerThread("serial-looper");
                handlerThread.start();
                serialHandler = new Handler(handlerThread.getLooper());
            }
        }

        return serialHandler;
    }

    public static void execute(Runnable r) {
        ThreadUtils.getExecutor().execute(r);
    }

    public static void postSerial(Runnable r) {
        ThreadUtils.getSerialHandler().post(r);
    }

    public static void postMain(Runnable r) {
        mainHandler.post(r);
    }
}
