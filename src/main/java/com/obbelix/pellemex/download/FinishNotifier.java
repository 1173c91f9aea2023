/*
 * Runnable that calls the listener's onFinish; DownloadManager posts it last, from the finally
 * block of each response path.
 */
package com.obbelix.pellemex.download;

final class FinishNotifier implements Runnable {
    private final DownloadCallback listener;

    private FinishNotifier(DownloadCallback listener) {
        this.listener = listener;
    }

    static Runnable create(DownloadCallback listener) {
        return new FinishNotifier(listener);
    }

    @Override
    public void run() {
        listener.onFinish();
    }
}
