/*
 * Downloads course files into the courseware cache under a hashed name and reports results to
 * listeners keyed by request id. downloadAsync runs on ThreadUtils' executor and calls
 * downloadFile. downloadFile returns EXISTS if the cache already has the file, otherwise streams
 * the URL to disk. The caller's listener is removed from the map and then told 0 for success or
 * existing and -1 for failure. One lazily created shared instance is used.
 */
package com.obbelix.pellemex.util;

import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.thread.ThreadUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

public class Downloader {
    public static int FAILED = -1;
    public static int SUCCESS = 0;
    public static int EXISTS = 1;

    private String currentUrl = null;
    private StringBuffer buffer = new StringBuffer();
    private BufferedReader reader = null;

    private ConcurrentHashMap<Integer, DownloadListener> listeners = new ConcurrentHashMap<Integer, DownloadListener>();

    private static volatile Downloader instance = null;

    public static Downloader getCachedInstance() {
        // Returns null until getInstance has created the instance.
        return instance;
    }

    public static Downloader getInstance() {
        if (instance != null) {
            return instance;
        } else {
            // Creation is locked on AppConfig.class and re-checked there, so concurrent first
            // calls still build a single instance.
            synchronized (AppConfig.class) {
                if (instance == null) {
                    instance = new Downloader();
                }
            }
            return instance;
        }
    }

    public int downloadFile(String oriUrl, String cornUrl, final String fileName) {

        // 如果是WORD文档，则下载转pdf的文件，否则下载原文件
        if (!fileName.endsWith(".doc") && !fileName.endsWith(".docx")) {
            // Only .doc/.docx names download from the converted URL; every other name fetches the
            // original URL.
            cornUrl = oriUrl;
        }

        try {
            // Hash文件名
            String hashFileName = FileUtils.buildHashedFileName(oriUrl, fileName);

            //file已存在，返回EXISTS
            FileUtils file = new FileUtils();
            if (file.coursewareFileExists(hashFileName)) {
                return EXISTS;
            }

            // 下载并写入对应文件名
            InputStream ins = openStream(cornUrl);
            java.io.File result = file.saveStream(hashFileName, ins);
            if (result != null) {
                return SUCCESS;
            } else {
                return FAILED;
            }
        } catch (Exception e) {
            // Any exception, such as a network error or I/O failure, maps to FAILED.
            return FAILED;
        }
    }

    public InputStream openStream(String url) throws IOException {
        URL imageURL = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) imageURL.openConnection();
        return urlConnection.getInputStream();
    }

    public void downloadAsync(final int requestId, final String oriUrl, final String cornUrl, final String fileName) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                if ((fileName.endsWith(".doc") || fileName.endsWith(".docx"))
                        && cornUrl.equals("")) {
                    // A Word file with no converted URL exits here before downloading; its
                    // listener stays registered and is not called.
                    return;
                }

                int result = downloadFile(oriUrl, cornUrl, fileName);

                // Removing before notifying means a listener fires for a request id only once,
                // unless it is added again.
                DownloadListener listener = listeners.remove(requestId);

                String listenerName = listener != null ? listener.getClass().getSimpleName() : "null";
                Logger.info("Downloader", "download result ori_url: " + oriUrl + " corn_url:" + cornUrl + ", result: " + result + ", listener: " + listenerName);
                if (result == EXISTS || result == SUCCESS) {
                    if (listener != null) {
                        listener.onResult(requestId, 0);
                    }
                } else if (result == FAILED) {
                    if (listener != null) {
                        listener.onResult(requestId, -1);
                    }
                }
            }
        });
    }

    public void addListener(DownloadListener listener, int requestId) {
        listeners.put(requestId, listener);
    }

    public void removeListener(int requestId) {
        listeners.remove(requestId);
    }

    public interface DownloadListener {
        public void onResult(int requestId, int code);
    }
}
