/*
 * Base for tasks that report completion: notifyListener hands this task to the listener given at
 * construction.
 */
package com.pellemex.pdf;

public abstract class CallbackTask {
    public static interface Listener {
        public void onComplete(CallbackTask task);
    }

    private final Listener listener;

    CallbackTask(Listener listener) {
        this.listener = listener;
    }

    void notifyListener() {
        listener.onComplete(this);
    }
}
