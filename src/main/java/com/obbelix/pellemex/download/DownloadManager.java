/*
 * Downloads one URL into a file with OkHttp and reports each stage to a DownloadCallback on the
 * main thread. download enqueues the request. Its response handler runs on an OkHttp background
 * thread, copies the body to disk through a 2048-byte buffer, and posts every callback through a
 * Handler bound to the main Looper. The AtomicBoolean cancelled is shared between that thread and
 * cancel(), which sets it and cancels the OkHttp call. targetFile and call hold only the latest
 * download, so calling download again replaces them.
 */
package com.obbelix.pellemex.download;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.util.CacheCleaner;
import com.obbelix.pellemex.util.TextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadManager {
    private File targetFile;
    private OkHttpClient client;
    private final String tag = "DownloadManager";
    private Call call;
    /**
     * Starts true, so isCancelled reports true until the first download begins; download sets it
     * to false before enqueueing.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(true);

    public DownloadManager(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Falls back to a default OkHttpClient when the constructor was given null, creating it once
     * on first use.
     */
    private OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /**
     * 开启下载
     *
     * @param fileName 文件名（包含后缀名,例如：abc.txt)
     */
    public void download(String url, String saveFileDirectory, String fileName, final DownloadCallback callback) {
        // Callbacks are posted here so listener code runs on the main thread, not on the OkHttp
        // thread that calls onFailure and onResponse.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        cancelled.set(false);
        Request request = new Request.Builder().url(url).build();
        call = getClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network-level failure posts only onFailure, with no onStart and no onFinish,
                // unlike the response paths below.
                if (callback != null) {
                    mainHandler.post(FailureNotifier.create(callback));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    if (callback != null) {
                        // Every response path posts onStart first, then one outcome, and the
                        // finally block posts onFinish last.
                        mainHandler.post(StartNotifier.create(callback));
                    }

                    if (!response.isSuccessful() || response.body() == null) {
                        // Routed through the failure branch, so an error status or a missing body
                        // gives onStart, then onFailure, and writes no file.
                        onFailure(call, new IOException("responseBody is null"));
                        // The finally block still runs after this return, so onFinish follows the
                        // posted onFailure.
                        return;
                    }

                    File dirFile = new File(saveFileDirectory);
                    if (!dirFile.exists()) {
                        dirFile.mkdirs();
                    }
                    targetFile = new File(dirFile, fileName);
                    // An existing file of the same name is replaced, not appended to.
                    if (targetFile.exists()) {
                        targetFile.delete();
                        targetFile.createNewFile();
                    }
                    Log.i(tag, "onResponse download file will be save to " + targetFile.getAbsolutePath());
                    is = response.body().byteStream();
                    // The reported body length feeds both ensureFreeSpace and the progress
                    // percentage below.
                    long total = response.body().contentLength();
                    CacheCleaner.ensureFreeSpace(total);
                    fos = new FileOutputStream(targetFile);
                    long sum = 0;
                    // cancelled is checked before each read, so cancel() stops the copy before its
                    // next read.
                    while (!cancelled.get() && (len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        if (callback != null) {
                            // Percent written so far, truncated: 1024 of 4096 bytes gives 1024 *
                            // 1.0f / 4096 * 100 = 25.
                            int progress = (int) (sum * 1.0f / total * 100);
                            mainHandler.post(() -> callback.onProgress(progress));
                        }
                    }
                    fos.flush();
                    // 下载完成
                    if (!cancelled.get()) {
                        if (callback != null) {
                            mainHandler.post(() -> callback.onSuccess(targetFile));
                        }
                    } else {
                        // A cancelled copy leaves a partial file, so it is removed before onCancel
                        // is posted.
                        if (targetFile.exists()) {
                            targetFile.delete();
                        }
                        if (callback != null) {
                            mainHandler.post(callback::onCancel);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error("LOG_TAG","download file("+url+") is failure, e is " + TextUtil.getStackTraceString(e));
                    // Removes any partial file; targetFile is still null when the first download
                    // fails before it is assigned.
                    if (targetFile != null && targetFile.exists()) {
                        targetFile.delete();
                    }
                    if (callback != null) {
                        // ErrorNotifier also calls onFailure, so listeners get the same callback
                        // for an exception here as for a network failure.
                        mainHandler.post(ErrorNotifier.create(callback));
                    }
                } finally {
                    // Both streams are closed here so they are released on success, cancel and
                    // exception alike.
                    try {
                        if (is != null)
                            is.close();
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (callback != null) {
                        mainHandler.post(FinishNotifier.create(callback));
                    }
                }

            }
        });

    }

    public void cancel() {
        // The flag is set first so a running copy loop stops even if the response is already being
        // read; call is null until download has run.
        cancelled.set(true);
        if (call != null) {
            call.cancel();
        }
    }

    public boolean isCancelled() {
        return cancelled.get();
    }
}
