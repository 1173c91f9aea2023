/*
 * Runnable that calls the listener's onStart; DownloadManager posts it first when a response
 * arrives, before the body is read.
 */
package com.obbelix.pellemex.download;

final class StartNotifier implements Runnable {
    private final DownloadCallback listener;

    private StartNotifier(DownloadCallback listener) {
        this.listener = listener;
    }

    static Runnable create(DownloadCallback listener) {
        return new StartNotifier(listener);
    }

    @Override
    public void run() {
        listener.onStart();
    }
}
