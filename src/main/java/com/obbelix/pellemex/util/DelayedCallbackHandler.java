/*
 * Runs a callback once after a fixed delay on this Handler's looper. schedule posts a runnable
 * that sends message 0x10 when it fires, and handleMessage then calls the callback.
 */
package com.obbelix.pellemex.util;

import android.os.Handler;
import android.os.Message;

import com.obbelix.pellemex.callback.SimpleCallback;

/**
 * 用于延时回调的工具
 */
public class DelayedCallbackHandler extends Handler {

    //延时时间
    private long delayMillis;
    //回调
    private SimpleCallback callback;
    //计时message
    private final int messageWhat = 0x10;

    private DelayedCallbackHandler() {
    }


    public DelayedCallbackHandler(long delayMillis, SimpleCallback callback) {
        this.callback = callback;
        this.delayMillis = delayMillis;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only the message with messageWhat runs the callback; other messages sent to this handler
        // are ignored.
        super.handleMessage(msg);
        if (callback != null && msg.what == messageWhat) {
            callback.execute();
        }
    }

    /**
     * 开始延时
     */
    public void schedule() {
        // Rescheduling first drops the pending runnable, so repeated calls restart the delay
        // instead of stacking callbacks.
        cancel();
        postDelayed(tickRunnable, delayMillis);
    }

    /**
     * 结束延时
     */
    public void cancel() {
        // Removes only the not-yet-run runnable; a message it has already queued still reaches
        // handleMessage.
        removeCallbacks(tickRunnable);
    }

    private Runnable tickRunnable = () -> sendEmptyMessage(messageWhat);
}
