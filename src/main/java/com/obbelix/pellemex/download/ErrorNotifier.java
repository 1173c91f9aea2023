/*
 * Runnable that calls the listener's onFailure; DownloadManager posts it to the main thread after
 * an exception while downloading.
 */
package com.obbelix.pellemex.download;

final class ErrorNotifier implements Runnable {
    private final DownloadCallback listener;

    private ErrorNotifier(DownloadCallback listener) {
        this.listener = listener;
    }

    static Runnable create(DownloadCallback listener) {
        return new ErrorNotifier(listener);
    }

    @Override
    public void run() {
        listener.onFailure();
    }
}
