/*
 * Drives a per-second countdown that writes the remaining seconds into a TextView and reports 0 to
 * a callback when time runs out. start always cancels any running timer first, so only one
 * countdown is active per helper.
 */
package com.obbelix.pellemex.util;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.callback.ValueCallback;

import java.lang.ref.WeakReference;

public class CountDownHelper {

    private CountDownTimer timer;
    /**
     * Held weakly so the running timer does not keep the view alive; ticks after the view is
     * collected are skipped.
     */
    private WeakReference<TextView> textRef;
    private ValueCallback<Integer> callback;

    public CountDownHelper(TextView textView, ValueCallback<Integer> callback) {
        this.textRef = new WeakReference<>(textView);
        this.callback = callback;
    }

    /**
     * 开始倒计时
     *
     * @param secs 倒计时秒数
     */
    public void start(int secs) {
        cancel();
        // secs is multiplied as an int before widening to the timer's long argument.
        timer = new CountDownTimer(secs * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Truncating division, e.g. 59,400 ms left shows as "59".
                String s = millisUntilFinished / 1000 + "";
                TextView textView = textRef.get();
                if (textView != null) {
                    textView.setText(String.format(textView.getContext().getString(R.string.sms_retrieve_after_time), s));
                }
            }

            @Override
            public void onFinish() {
                if (callback != null) {
                    // 0 is the only value ever passed, marking that the countdown finished instead
                    // of being cancelled.
                    callback.accept(0);
                }
            }
        }.start();
    }

    /**
     * 取消倒计时并释放计时器
     */
    public void cancel() {
        if (timer != null) {
            // Clearing the field lets a later start or cancel see that no timer is running.
            timer.cancel();
            timer = null;
        }
    }
}
