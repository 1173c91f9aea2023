/*
 * Runnable that calls the listener's onFailure; DownloadManager posts it on network failure or an
 * unsuccessful or bodiless response.
 */
package com.obbelix.pellemex.download;

final class FailureNotifier implements Runnable {
    private final DownloadCallback listener;

    private FailureNotifier(DownloadCallback listener) {
        this.listener = listener;
    }

    static Runnable create(DownloadCallback listener) {
        return new FailureNotifier(listener);
    }

    @Override
    public void run() {
        listener.onFailure();
    }
}
