/*
 * Gets a course recording onto local storage and then opens CourseActivity to play it. From the
 * intent extras it builds the file name "yk" + courseId + ".rec". If that file already exists in
 * the playback directory it is opened at once; otherwise RedirectPresenter resolves recordUrl, and
 * onRedirect starts a DownloadManager download that reports through downloadCallback. needLoad
 * stops a second redirect from starting while one is under way, paused blocks state changes while
 * the screen is not in front, and canPlay holds playback back while the exit dialog is shown. A
 * registered network receiver switches between the loading and error states, and the loading state
 * retries the load when needLoad allows it.
 */
package com.obbelix.pellemex.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.obbelix.rtc.NetworkUtil;
import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.mvp.contract.RedirectContract;
import com.obbelix.pellemex.mvp.presenter.RedirectPresenter;
import com.obbelix.pellemex.util.ApiClient;
import com.obbelix.pellemex.util.FileUtils;
import com.obbelix.pellemex.util.NetworkReceiver;
import com.obbelix.pellemex.util.SafeClickListener;
import com.obbelix.pellemex.util.ToastUtil;
import com.obbelix.pellemex.download.DownloadCallback;
import com.obbelix.pellemex.download.DownloadManager;
import com.obbelix.pellemex.view.TwoButtonDialog;

import java.io.File;

public class LoadPlaybackActivity extends BaseActivity implements RedirectContract.RedirectView {

    protected ProgressBar progressBar;
    protected TextView progressText;
    protected TextView statusText;
    protected ImageView markImage;
    private RedirectPresenter playbackLoader;
    private DownloadManager downloader;
    private String fileName;
    private String recordUrl;
    private String courseName;
    private int teacherUid;
    private View retryView;
    private boolean paused;
    /**
     * True when a new redirect may be started. loadRecord clears it before asking for one;
     * download failure, cancel and the error state set it again.
     */
    private boolean needLoad = true;
    private File localFile = null;
    /**
     * False while the exit dialog is showing, so a download that completes behind the dialog does
     * not open the course.
     */
    private boolean canPlay = true;

    private DownloadCallback downloadCallback = new DownloadCallback() {
        @Override
        public void onComplete(File file) {
            // openCourse still checks free space before playing the downloaded file.
            localFile = file;
            openCourse();
        }

        @Override
        public void onStart() {
            progressBar.setProgress(0);
            progressText.setText("0%");
        }

        @Override
        public void onProgress(int progress) {
            progressBar.setProgress(progress);
            progressText.setText(progress + "%");
        }

        @Override
        public void onFailure() {
            needLoad = true;
            localFile = null;
            // When getAvailableSpaceMb reports less than 600, the low-space dialog is shown
            // instead of the failure toast and error state.
            if (FileUtils.getAvailableSpaceMb() < 600) {
                showLowMemoryDialog();
            } else {
                ToastUtil.showToast(LoadPlaybackActivity.this, getString(R.string.download_course_failure), Toast.LENGTH_SHORT);
                showErrorState();
            }
        }

        @Override
        public void onCancel() {
            // A download cancelled in onPause starts again when the screen comes back (onResume),
            // or here when it came back before this arrived.
            needLoad = true;
            showLoadingState();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on and in fullscreen while the download runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_download_playback);
        // Registered here and unregistered in onDestroy; the receiver's callbacks drive the
        // loading and error states.
        registerNetworkReceiver();
        playbackLoader = new RedirectPresenter(this);
        progressBar = findViewById(R.id.v_progress);
        markImage = findViewById(R.id.iv_mark);
        statusText = findViewById(R.id.tv_load_status);
        findViewById(R.id.v_back).setOnClickListener(v -> confirmExit());
        retryView = findViewById(R.id.v_retry);
        // Retry goes through showLoadingState, which reloads only when needLoad is true.
        retryView.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                showLoadingState();
            }
        });
        progressText = findViewById(R.id.tv_progress);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressText.setText("0%");
        recordUrl = getIntent().getStringExtra("recordUrl");
        courseName = getIntent().getStringExtra("courseName");
        teacherUid = getIntent().getIntExtra("teacher_uid", 0);
        String courseId = getIntent().getStringExtra("courseId");
        if (!TextUtils.isEmpty(courseId)) {
            // For example, courseId "42" gives "yk42.rec". Without a courseId, fileName stays null
            // and loadRecord does nothing, so the screen stays at 0%.
            fileName = "yk" + courseId + ".rec";
        }
        loadRecord();
    }

    private void loadRecord() {
        if (!TextUtils.isEmpty(recordUrl) && !TextUtils.isEmpty(fileName)) {
            File playbackFile = new File(FileUtils.getPlaybackPath(), fileName);
            // An existing file is treated as complete and opened without a download.
            if (playbackFile.exists()) {
                localFile = playbackFile;
                openCourse();
            } else {
                if (needLoad) {
                    needLoad = false;
                    playbackLoader.redirect(recordUrl);
                }
            }
        }
    }

    @Override
    public void onRedirect(String url) {
        retryView.setVisibility(View.GONE);
        // Created once and reused for retries; until a redirect succeeds it is null, so onPause
        // has nothing to cancel.
        if (downloader == null) {
            downloader = new DownloadManager(ApiClient.httpClient());
        }
        // Saves into the playback directory under fileName, the same place loadRecord checks, so a
        // finished file is found on a later launch.
        downloader.download(url, FileUtils.getPlaybackPath(), fileName, downloadCallback);
    }

    @Override
    public void onRedirectError(int errorCode) {
        // showErrorState sets needLoad so that a retry can redirect again; handleParseError then
        // handles the error code.
        showErrorState();
        handleParseError(errorCode);
    }

    private void openCourse() {
        // Checked even for a file already on disk, so with little free space only the dialog
        // appears and playback does not start.
        if (FileUtils.getAvailableSpaceMb() < 600) {
            showLowMemoryDialog();
        } else if (canPlay && localFile != null && localFile.exists()) {
            Intent intent = new Intent(this, CourseActivity.class);
            JsonObject courseParam = new JsonObject();
            courseParam.addProperty("replay_file", localFile.getAbsolutePath());
            courseParam.addProperty("course_name", courseName);
            courseParam.addProperty("teacher_uid", teacherUid);
            // Course parameters go to CourseActivity as a JSON string under "courseParam";
            // finishing removes this screen from the back stack.
            intent.putExtra("courseParam", courseParam.toString());
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (downloader != null) {
            // Leaving the screen cancels the download; onCancel lets onResume start it again.
            downloader.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Restarts only when a download object exists and needLoad is set, which onCancel does
        // after the cancel in onPause.
        if (downloader != null && needLoad) {
            showLoadingState();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playbackLoader != null) {
            playbackLoader.destroy();
            playbackLoader = null;
        }
        unregisterReceiver(networkReceiver);
    }

    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
    }

    private void showLoadingState() {
        // While paused nothing changes; a later onResume or network event repeats the call.
        if (!paused) {
            statusText.setText(getString(R.string.str_file_loading));
            markImage.setImageResource(R.drawable.ic_playback_logo);
            retryView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            if (needLoad) {
                loadRecord();
            }
        }
    }

    private void showErrorState() {
        if (!paused) {
            needLoad = true;
            // When connected, it shows the failure text and retry and hides and resets the
            // progress; when not connected, it shows the network-exception text and retry but
            // leaves the progress views as they are.
            if (NetworkUtil.isConnected(this)) {
                statusText.setText(getString(R.string.playback_load_failed));
                markImage.setImageResource(R.drawable.ic_load_failed);
                retryView.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                progressText.setText("0%");
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
            } else {
                markImage.setImageResource(R.drawable.ic_grey_net_exception);
                retryView.setVisibility(View.VISIBLE);
                statusText.setText(getString(R.string.str_net_exception));
            }
        }
    }

    private void confirmExit() {
        // Cleared before the dialog appears. Cancel sets it back and calls openCourse to play a
        // file that finished while the dialog was up.
        canPlay = false;
        final TwoButtonDialog dialog = new TwoButtonDialog(this, R.style.CommonDialog);
        dialog.setTitle(getString(R.string.confirm_interrupt_download));
        dialog.setConfirmListener(v -> {
            finish();
            dialog.dismiss();
        });
        dialog.setCancelListener(v -> {
            canPlay = true;
            openCourse();
            dialog.dismiss();
        });
        dialog.show();
    }

    private void handleParseError(int code) {
        // Code 4 is sent out as a broadcast with action "TokenInvalid" for whatever receiver
        // handles it; other codes are only logged.
        if (code == 4) {
            Intent intent = new Intent();
            intent.setAction("TokenInvalid");
            sendBroadcast(intent);
        } else {
            Logger.verbose("yttest", "parseErrCode:" + code);
        }
    }

    private void showLowMemoryDialog() {
        final TwoButtonDialog dialog = new TwoButtonDialog(LoadPlaybackActivity.this, R.style.CommonDialog);
        dialog.setTitle(getString(R.string.error_less_memory));
        // The low-space dialog has only a confirm action, and that action closes this screen.
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Connectivity changes drive the screen state: regaining a connection reloads through
     * showLoadingState, and losing it shows the error state.
     */
    private BroadcastReceiver networkReceiver = new NetworkReceiver(new NetworkReceiver.NetworkListener() {
        @Override
        public void onConnected() {
            showLoadingState();
        }

        @Override
        public void onDisconnected() {
            showErrorState();
        }
    });
}
