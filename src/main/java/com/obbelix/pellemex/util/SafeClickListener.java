/*
 * A click listener that drops clicks arriving within 1000 ms of the last accepted one and passes
 * the rest to onSafeClick.
 */
package com.obbelix.pellemex.util;

import android.view.View;

/**
 * 防多次点击
 */

public abstract class SafeClickListener implements View.OnClickListener {

    private long clickInterval = 1000;
    private long lastClickTime;

    @Override
    public void onClick(View v) {
        long time = System.currentTimeMillis();
        // A click exactly 1000 ms later is still dropped.
        if (time - lastClickTime > clickInterval) {
            onSafeClick(v);
            lastClickTime = time;
        }
    }

    protected abstract void onSafeClick(View v);
}
