/*
 * Supplies BackgroundTask with compute, which runs off the main thread, plus onStart and onEnd
 * hooks.
 */
package com.pellemex.pdf;

public interface TaskCallbacks<Params, Result> {
    public void onStart();

    public Result compute(Params... params);

    public void onEnd();
}
