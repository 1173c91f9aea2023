package com.obbelix.pellemex.download;

import java.io.File;

/**
 * Download events, all posted on the main thread by DownloadManager. Every method is a no-op, so a
 * listener overrides only what it needs. onSuccess and onComplete are the same event: onSuccess
 * hands the file on to onComplete.
 */
public abstract class DownloadCallback {
    public void onStart() {
    }

    public void onProgress(int progress) {
    }

    /**
     * An override that skips super.onSuccess also stops this hand-off to onComplete.
     */
    public void onSuccess(File file) {
        onComplete(file);
    }

    public void onComplete(File file) {
    }

    public void onFailure() {
    }

    public void onCancel() {
    }

    public void onFinish() {
    }
}
