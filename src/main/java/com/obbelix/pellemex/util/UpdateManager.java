/*
 * Checks a remote JSON file for a newer app version, asks the user to update, downloads the
 * package to external storage and launches the system installer. The version fetch and the
 * download each run off the main thread and report back through one Handler. Message 3 carries the
 * parsed update info, 1 refreshes the progress bar and 2 starts installation. The handler is
 * created with the object, so the manager must be built on a thread with a Looper, normally the
 * main thread. An optional UpdateListener hears whether an update was found and whether the user
 * declined it.
 */
package com.obbelix.pellemex.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.YKApplication;
import com.obbelix.pellemex.thread.ThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class UpdateManager {

    private final String tag = UpdateManager.class.getSimpleName();
    private Activity activity;
    private Dialog updateDialog;
    private Dialog downloadDialog;
    private ProgressBar progressBar;
    /**
     * Written by the download thread and read by the handler on the main thread when message 1
     * arrives.
     */
    private int downloadProgress;
    /**
     * Set by the cancel buttons and checked by the download loop after each chunk.
     */
    private boolean downloadCancelled = false;
    private Thread downloadThread;
    private UpdateListener listener;
    /**
     * This default is replaced in the constructor by a path under the external storage directory;
     * both the download and installApk use it.
     */
    private String savePath = "/sdcard/Pellemex.apk";
    private String saveDir = "/sdcard/";
    private String forceMsg = "软件版本已更新，点击确定下载并更新";
    private String msg = "软件版本已更新，点击确定下载并更新，点击取消继续使用当前版本";
    private String latestVersion;
    /**
     * Filled from the handler's message 3; it decides which dialog showUpdatePrompt opens.
     */
    private boolean forceUpdate = false;
    private String preUrl = "https://update.example/ci/android_ver.json";
    private String apkUrl = "";
    /**
     * Selects which pair of JSON keys the version check reads. The constructor replaces it with
     * YKApplication's "server_id" value, passing 1 as the fallback.
     */
    private int serverId = 1;

    public UpdateManager(Activity activity) {
        this.activity = activity;
        // saveDir ends with a slash, so savePath is just the directory plus the file name.
        saveDir = Environment.getExternalStorageDirectory().toString() + "/Pellemex/";
        serverId = YKApplication.getInstance().getInt("server_id", serverId);
        savePath = saveDir + "Pellemex.apk";
    }

    /**
     * Makes sure the target directory exists and leaves an empty file at savePath, replacing any
     * old one. Returns false if creating or opening the file throws. mkdir creates only one level,
     * so the parent directory must already exist.
     */
    public boolean createApkFile() {
        boolean result = false;
        File dir = new File(saveDir);
        if (!dir.exists()) {
            dir.mkdir();
        }
        File file = new File(savePath);
        try {
            if (file.exists()) {
                file.delete();
                file.createNewFile();
            }
            // Opening a FileOutputStream creates the file when absent and truncates it otherwise,
            // so the stream is closed right away.
            FileOutputStream fos = new FileOutputStream(file);
            fos.close();
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Entry point. Results arrive later through the listener and the dialogs, not as a return
     * value.
     */
    public void checkUpdate() {   //主流程
        requestVersionInfo();
    }

    private void showUpdatePrompt() {
        // The listener hears true here, on the main thread, before the dialog is shown.
        if (listener != null) {
            listener.onCheckResult(true);
        }
        if (forceUpdate) {
            showForceUpdateDialog();
        } else {
            showOptionalUpdateDialog();
        }
    }

    private void requestVersionInfo() {
        // Runs on a worker thread, so every onCheckResult(false) below arrives off the main
        // thread, unlike the true result.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(preUrl);
                    HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                    httpConnection.connect();
                    // Any status other than 200, an empty body, a missing key, an unknown
                    // serverId, a version with too few parts, or a parse error ends in
                    // onCheckResult(false) with no dialog.
                    if (httpConnection.getResponseCode() != 200) {
                        if (listener != null) {
                            listener.onCheckResult(false);
                        }
                        return;
                    } else {
                        InputStream inputStream = httpConnection.getInputStream();
                        if (inputStream == null) {
                            if (listener != null) {
                                listener.onCheckResult(false);
                            }
                            return;
                        } else {
                            ByteArrayOutputStream strBuffer = new ByteArrayOutputStream();
                            byte[] b = new byte[1024];
                            int n;
                            while ((n = inputStream.read(b)) != -1) {
                                strBuffer.write(b, 0, n);
                            }
                            // The whole body is buffered and decoded as UTF-8 before parsing.
                            String jsonString = strBuffer.toString("UTF-8");
                            if (jsonString.equals("")) {
                                if (listener != null) {
                                    listener.onCheckResult(false);
                                }
                                return;
                            } else {
                                JSONObject jsonObject = new JSONObject(jsonString);
                                UpdateInfo updateInfo = new UpdateInfo();
                                String latestVerion = null;
                                String downloadUrl = null;

                                // serverId 0 reads the keys with the _d suffix and 1 reads the
                                // plain keys. Any other value leaves both null and is reported as
                                // no update. A missing key throws JSONException, which the outer
                                // catch handles.
                                switch (serverId) {
                                    case 0:
                                        latestVerion = jsonObject.getString("version_d");
                                        downloadUrl = jsonObject.getString("apkUrl_d");
                                        break;
                                    case 1:
                                        latestVerion = jsonObject.getString("version");
                                        downloadUrl = jsonObject.getString("apkUrl");
                                        break;
                                }
                                if (latestVerion == null || downloadUrl == null) {
                                    if (listener != null) {
                                        listener.onCheckResult(false);
                                    }
                                    return;
                                }
                                updateInfo.setVersion(latestVerion);
                                updateInfo.setApkUrl(downloadUrl);
                                String appVersion = AppConfig.getInstance().getVersionName();
                                String[] currentVersionSplits = appVersion.split("\\.");
                                String[] latestVersionSplits = latestVerion.split("\\.");
                                boolean hasUpdate = false;
                                // Both versions need at least four dot-separated parts. A
                                // non-numeric part throws NumberFormatException, which reaches the
                                // catch below.
                                if (currentVersionSplits.length < 4 || latestVersionSplits.length < 4) {
                                    if (listener != null) {
                                        listener.onCheckResult(false);
                                    }
                                    return;
                                }
                                // x.y.z.p 中 x、y、z 任一位变大就强制更新，仅 p 变大则不强制更新
                                int latestX = Integer.parseInt(latestVersionSplits[0]);    // x
                                int currentX = Integer.parseInt(currentVersionSplits[0]);    // x
                                if (currentX < latestX) {
                                    hasUpdate = true;
                                    updateInfo.setForceUpdate(true);
                                } else if (currentX == latestX) {
                                    int latestY = Integer.parseInt(latestVersionSplits[1]);    // y
                                    int currentY = Integer.parseInt(currentVersionSplits[1]);    // y
                                    if (currentY < latestY) {
                                        hasUpdate = true;
                                        updateInfo.setForceUpdate(true);
                                    } else if (currentY == latestY) {
                                        int latestZ = Integer.parseInt(latestVersionSplits[2]);    // z
                                        int currentZ = Integer.parseInt(currentVersionSplits[2]);    // z
                                        if (currentZ < latestZ) {
                                            hasUpdate = true;
                                            updateInfo.setForceUpdate(true);
                                        } else if (currentZ == latestZ) {
                                            int latestP = Integer.parseInt(latestVersionSplits[3]);    // p
                                            int currentP = Integer.parseInt(currentVersionSplits[3]);    // p
                                            if (currentP < latestP) {
                                                hasUpdate = true;
                                                updateInfo.setForceUpdate(false);
                                            }
                                        }
                                    }
                                }
                                if (hasUpdate) {
                                    // Hands the result to the main thread, because the dialogs
                                    // must be built there.
                                    sendUpdateInfo(updateInfo);
                                } else {
                                    if (listener != null) {
                                        listener.onCheckResult(false);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onCheckResult(false);
                    }
                    Logger.error(tag, "jsonParse exception " + e.getMessage());
                }
            }
        });
    }

    /**
     * Code 3 is the message the handler treats as update info.
     */
    private void sendUpdateInfo(UpdateInfo info) {
        Message msg = Message.obtain();
        msg.what = 3;
        msg.obj = info;
        handler.sendMessage(msg);
    }

    private void showOptionalUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("软件版本更新");
        builder.setMessage(msg);
        builder.setIcon(R.drawable.icon_logo);
        builder.setPositiveButton("确定", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The optional and the forced paths both end in the same download-dialog flow.
                showDownloadDialogAfterConfirm();
            }
        });
        builder.setNegativeButton("取消", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only this button calls onCancel.
                if (listener != null) {
                    listener.onCancel();
                }
            }

        });
        updateDialog = builder.create();
        // The dialog is not shown when the activity is null or finishing, because a window cannot
        // be attached to a finishing activity.
        if (activity != null && !activity.isFinishing()) {
            updateDialog.show();
        }
    }

    private void showForceUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("软件版本更新");
        builder.setMessage(forceMsg);
        // Not cancelable, so the back key cannot close it; the only way forward is the download.
        builder.setCancelable(false);
        builder.setIcon(R.drawable.icon_logo);
        builder.setPositiveButton("确定", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showDownloadDialog();
            }
        });
        updateDialog = builder.create();
        if (activity != null && !activity.isFinishing()) {
            updateDialog.show();
        }
    }

    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("软件版本更新");
        builder.setIcon(R.drawable.icon_logo);
        builder.setCancelable(false);
        final LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.progress, null);
        // progressBar must be set before startDownload, because the handler's message 1 updates it
        // as soon as data arrives.
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        builder.setView(view);
        // 取消更新
        builder.setNegativeButton("取消", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The flag stops the download loop at its next check. System.exit(0) then ends the
                // whole process, so cancelling leaves the app instead of returning to it.
                downloadCancelled = true;
                System.exit(0);
            }
        });
        downloadDialog = builder.create();
        if (activity != null && !activity.isFinishing()) {
            downloadDialog.show();
        }
        startDownload();
    }

    /**
     * Builds the same dialog as showDownloadDialog, reached from the optional prompt; its cancel
     * button also exits the process.
     */
    private void showDownloadDialogAfterConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("软件版本更新");
        builder.setIcon(R.drawable.icon_logo);
        builder.setCancelable(false);
        final LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.progress, null);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        builder.setView(view);
        builder.setNegativeButton("取消", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                downloadCancelled = true;
                System.exit(0);
            }
        });
        downloadDialog = builder.create();
        if (activity != null && !activity.isFinishing()) {
            downloadDialog.show();
        }
        startDownload();
    }

    private void startDownload() {
        // The task reads apkUrl, which message 3 sets, so this must run after the version check
        // has delivered its result.
        downloadThread = new Thread(downloadTask);
        downloadThread.start();
    }

    /**
     * Bound to the Looper of the thread that built this object. Messages 1 and 2 come from the
     * download thread, and 3 comes from the version check.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressBar.setProgress(downloadProgress);
                    break;
                case 2:
                    installApk();
                    break;
                case 3:
                    UpdateInfo info = (UpdateInfo) msg.obj;
                    latestVersion = info.getVersion();
                    forceUpdate = info.isForceUpdate();
                    apkUrl = info.getApkUrl();
                    showUpdatePrompt();
                    break;
            }
        }
    };

    private Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            try {
                URL url = new URL(apkUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // Example: with a content length of 2048 and 1024-byte reads, progress shows 50
                // after the first chunk and 100 after the second.
                int length = conn.getContentLength();
                InputStream inputStream = conn.getInputStream();
                File file = new File(saveDir);
                if (!file.exists()) {
                    file.mkdir();
                }
                File ApkFile = new File(savePath);
                if (ApkFile.exists()) {
                    ApkFile.delete();
                    ApkFile.createNewFile();
                }

                FileOutputStream fileOutputStream = new FileOutputStream(ApkFile);
                int count = 0;
                byte[] buffer = new byte[1024];
                // Each pass posts a progress update before checking the read. A read of 0 or less
                // marks the end of the stream and posts message 2 to install.
                do {
                    int read = inputStream.read(buffer);
                    count += read;
                    downloadProgress = (int) (((float) count / length) * 100);
                    handler.sendEmptyMessage(1);
                    if (read <= 0) {
                        handler.sendEmptyMessage(2);
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                } while (!downloadCancelled);
                fileOutputStream.close();
                inputStream.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    private void installApk() {
        // Returns quietly, leaving the download dialog open, when the file is missing or fails the
        // signature check.
        File apkFile = new File(savePath);
        if (!apkFile.exists()) {
            return;
        }
        if (!isSignedLikeInstalledApp(apkFile)) {
            Logger.error(tag, "installApk package signature mismatch");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Logger.verbose(tag, "yttest installApk Build.VERSION.SDK_INT " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri u = FileProvider.getUriForFile(activity, "com.obbelix.pellemex.fileprovider", apkFile);
            intent.setDataAndType(u, "application/vnd.android.package-archive");
        } else {
            String type = "application/vnd.android.package-archive";
            String path = "file://" + apkFile.toString();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse(path), type);
        }
        activity.startActivity(intent);
        // The progress dialog is closed only after the installer activity has started.
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.cancel();
        }
    }

    /**
     * The downloaded archive must parse, carry at least one signature and have this app's package
     * name. Its signature array must also equal the installed app's, element by element in order.
     * Any failure, including a missing installed package, returns false.
     */
    private boolean isSignedLikeInstalledApp(File apkFile) {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !activity.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void setUpdateListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * onCheckResult(false) arrives on a worker thread and onCheckResult(true) on the main thread.
     * onCancel comes only from the optional dialog's cancel button.
     */
    public static interface UpdateListener {  //接口
        void onCheckResult(boolean hasNewVersion);

        void onCancel();
    }

    /**
     * 升级信息类，包括版本号、是否强制升级和安装包url
     */
    class UpdateInfo {

        private String version;
        private boolean forceUpdate;
        private String apkUrl;

        public UpdateInfo() {
            super();
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public boolean isForceUpdate() {
            return forceUpdate;
        }

        public void setForceUpdate(boolean forceUpdate) {
            this.forceUpdate = forceUpdate;
        }

        public String getApkUrl() {
            return apkUrl;
        }

        public void setApkUrl(String apkUrl) {
            this.apkUrl = apkUrl;
        }
    }
}
