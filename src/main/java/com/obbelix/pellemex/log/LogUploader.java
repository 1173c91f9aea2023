/*
 * Uploads crash, course and general log files through an upload SDK, attaching a fixed set of
 * metadata headers to each file. The constructor makes sure the log, course, crash, uploaded and
 * temporary directories exist, starts the SDK and registers a progress callback that moves fully
 * uploaded files into the uploaded directory. Each public method picks a set of files: crash logs,
 * expired or named course logs, older general logs or a copy of the newest one. Each file goes to
 * uploadLogFile, which builds the headers and starts the upload.
 */
package com.obbelix.pellemex.log;

import android.content.Context;
import android.os.Build;

import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.upload.Upload;
import com.obbelix.upload.control.UploadImpl;
import com.obbelix.upload.model.Config;
import com.obbelix.pellemex.YKApplication;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LogUploader {
    /**
     * Volatile so that the unsynchronized check in getInstance sees a fully built uploader.
     */
    private static volatile LogUploader instance;
    private Upload uploader;

    public static LogUploader getInstance(Context ctx) {
        if (instance != null) {
            return instance;
        }
        synchronized (LogUploader.class) {
            if (instance == null) {
                instance = new LogUploader(ctx);
            }
        }
        return instance;
    }

    public static LogUploader peekInstance() {
        return instance;
    }

    private LogUploader(Context ctx) {
        Config config = new Config("http://filesys.example:9501/ask_auth", "http://filesys.example:23620/upload", "http://filesys.example:11001", "pd", 1);
        this.uploader = new UploadImpl(ctx.getApplicationContext());
        File logDir = new File(FileUtils.getLogPath());
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        File courseLogDir = new File(FileUtils.getCourseLogPath());
        if (!courseLogDir.exists()) {
            courseLogDir.mkdirs();
        }
        File crashLogDir = new File(FileUtils.getCrashPath());
        if (!crashLogDir.exists()) {
            crashLogDir.mkdirs();
        }
        File uploadedDir = new File(FileUtils.getUploadedPath());
        if (!uploadedDir.exists()) {
            uploadedDir.mkdirs();
        }
        File tempLogDir = new File(FileUtils.getTempLogPath());
        if (!tempLogDir.exists()) {
            tempLogDir.mkdirs();
        }
        Upload.TrackInfo trackInfo = new Upload.TrackInfo();
        trackInfo.mClientVersion = "1.0.0";
        trackInfo.mUid = 123456;
        trackInfo.mPhoneNumber = "123456";
        trackInfo.mRoomId = 123456;
        // The progress callback is registered only when SDK setup succeeds; otherwise uploads are
        // still attempted, but no file is moved when one completes.
        if (this.uploader.initUploadSdk(logDir, config, trackInfo)) {
            this.uploader.registerProgress(new Upload.Callback() {
                @Override
                public void reportProgress(String path, int ratio) {
                    Logger.verbose("UploadLog", String.format(Locale.US, "[%s] current upload ratio: %d", new Object[]{path, Integer.valueOf(ratio)}));
                    // At 100 percent the file is copied into the uploaded directory under the same
                    // name and the source is deleted, so later scans of its directory no longer
                    // find it.
                    if (ratio == 100) {
                        File uploadFile = new File(path);
                        if (uploadFile.exists()) {
                            FileUtils.copyFile(uploadFile, new File(FileUtils.getUploadedPath() + uploadFile.getName()));
                            uploadFile.delete();
                        }
                    }
                }
            });
        } else {
            Logger.verbose("UploadLog", "init upload sdk failed.");
        }
    }

    private boolean uploadLogFile(String fullName, String courseId, boolean isCrash) {
        if (this.uploader == null) {
            return false;
        }
        boolean result;
        // The file key is the text after the last slash, e.g. /a/b/x.txt gives x.txt; a path with
        // no slash gives the whole string.
        String filekey = fullName.substring(fullName.lastIndexOf('/') + 1);
        String uid = AppConfig.getInstance().getUid();
        String telephone = AppConfig.getInstance().getPhone();
        if (uid == null) {
            // without a logged-in user only crash logs are uploaded
            if (courseId.equals("8888888888")) {
                uid = "123456";
                telephone = "123456";
            } else {
                return false;
            }
        }
        Map<String, String> metaData = new HashMap();
        metaData.put("X-Key-Biz", "classIn");
        metaData.put("X-Key-Uid", uid);
        metaData.put("X-Key-Order-Id", courseId);
        metaData.put("X-Key-Filekey", filekey);
        metaData.put("X-Key-Telephone", telephone);
        metaData.put("X-File-Type", "5");
        metaData.put("X-Track-Step", "698");
        metaData.put("Forward-Service-Name", "default");
        // The creation time is sent in whole seconds since the epoch.
        metaData.put("X-Obbelix-Create-Time", Integer.toString(Math.round(System.currentTimeMillis() / 1000L)));
        metaData.put("X-Obbelix-Platform", "Android");
        metaData.put("X-Obbelix-Key", "classIn");
        metaData.put("X-Obbelix-V1", "release");
        // For a server index outside 0 to 2, X-Obbelix-V2 is left out.
        switch (AppConfig.getInstance().getServerIndex()) {
            case 0:
                metaData.put("X-Obbelix-V2", "qa");
                break;
            case 1:
                metaData.put("X-Obbelix-V2", "pd");
                break;
            case 2:
                metaData.put("X-Obbelix-V2", "rd");
                break;
        }
        metaData.put("X-Obbelix-Os", Build.VERSION.RELEASE);
        metaData.put("X-Obbelix-App", "1.0.4.6");
        metaData.put("X-Obbelix-Model", Build.BRAND + "#" + Build.MODEL);
        // A return value of 0 from uploadFile counts as success and any other value as failure;
        // both outcomes are logged.
        if (this.uploader.uploadFile(fullName, metaData) == 0) {
            result = true;
        } else {
            result = false;
        }
        if (result) {
            Logger.verbose("UploadLog", String.format(Locale.US, "upload succ, path=%s courseid=%s", new Object[]{fullName, courseId}));
        } else {
            Logger.verbose("UploadLog", String.format(Locale.US, "upload failed, path=%s courseid=%s", new Object[]{fullName, courseId}));
        }
        return result;
    }

    /**
     * Every file in the crash directory is uploaded with the same order id, the one uploadLogFile
     * accepts without a logged-in user. Files are not removed here; removal depends on the
     * progress callback. A missing directory is only created, and nothing is uploaded.
     */
    public void uploadPendingFiles() {
        File crashLogDir = new File(FileUtils.getCrashPath());
        if (crashLogDir.exists()) {
            File[] tmpArray = crashLogDir.listFiles();
            if (tmpArray != null && tmpArray.length != 0) {
                for (File temp : tmpArray) {
                    uploadLogFile(temp.getPath(), "8888888888", true);
                }
                return;
            }
            return;
        }
        crashLogDir.mkdirs();
    }

    public void uploadExpiredCourses() {
        File logDir = new File(FileUtils.getCourseLogPath());
        File[] files = logDir.listFiles();
        if (files != null) {
            int n = files.length;
            for (int i = 0; i < n; i++) {
                File f = files[i];
                // Only names with exactly three underscore-separated parts, like those
                // openCourseFile writes, are checked.
                if (f.getName().split("_").length == 3) {
                    uploadIfExpired(f.getName());
                }
            }
        }
    }

    private void uploadIfExpired(String fileName) {
        File file = new File(FileUtils.getCourseLogPath() + fileName);
        if (file.exists()) {
            // The name is cut at the first dot and then split on underscores: course_42_1000.txt
            // gives course, 42 and 1000, so 42 is the order id and 1000 is the expiry in
            // milliseconds, compared with the current time.
            String[] arr = fileName.split("\\.")[0].split("_");
            if (arr.length == 3 && Long.parseLong(arr[2]) < System.currentTimeMillis()) {
                uploadLogFile(file.getPath(), arr[1], false);
            }
        }
    }

    /**
     * Uploads the named course file whatever its expiry, using the same name parsing as
     * uploadIfExpired.
     */
    public void uploadCourseFile(String fileName) {
        File file = new File(FileUtils.getCourseLogPath() + fileName);
        if (file.exists()) {
            String[] arr = fileName.split("\\.")[0].split("_");
            if (arr.length == 3) {
                uploadLogFile(file.getPath(), arr[1], false);
            }
        }
    }

    private List<File> listLogFiles() {
        File logDir = new File(FileUtils.getLogPath());
        if (!logDir.exists()) {
            logDir.mkdirs();
            // A missing directory is created and null is returned, the same as when listing fails,
            // so callers must check for null.
            return null;
        }
        File[] files = logDir.listFiles();
        if (files == null) {
            return null;
        }
        // Sorts by last-modified time, oldest first, so after filtering the last entry is the most
        // recently written log.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                long t = o1.lastModified() - o2.lastModified();
                if (t > 0) {
                    return 1;
                }
                if (t == 0) {
                    return 0;
                }
                return -1;
            }

            @Override
            public boolean equals(Object object) {
                return true;
            }
        });
        List<File> logFiles = new ArrayList();
        for (File f : files) {
            if (f.getName().startsWith("pellemex_log-")) {
                logFiles.add(f);
            }
        }
        return logFiles;
    }

    public void uploadOldLogs() {
        List<File> logFiles = listLogFiles();
        if (logFiles != null && logFiles.size() > 1) {
            // The loop stops before the last, most recently modified file, so with only one file
            // nothing is uploaded.
            for (int i = 0; i < logFiles.size() - 1; i++) {
                if (logFiles.get(i).getName().startsWith("pellemex_log-")) {
                    uploadLogFile(logFiles.get(i).getPath(), "0000000000", false);
                }
            }
        }
    }

    public void uploadLatestLog() {
        List<File> logFiles = listLogFiles();
        if (logFiles != null && logFiles.size() > 0) {
            File currentLog = logFiles.get(logFiles.size() - 1);
            // The newest log is copied by name into the temporary directory and the copy is
            // uploaded, so the source file is left untouched here.
            String targetFile = FileUtils.getTempLogPath() + currentLog.getName();
            FileUtils.copyFile(currentLog, new File(targetFile));
            uploadLogFile(targetFile, "0000000000", false);
            // The time of this upload attempt is stored under lastNormalLogTime whether or not the
            // upload succeeded.
            YKApplication.getInstance().putLong("lastNormalLogTime", System.currentTimeMillis());
        }
    }
}
