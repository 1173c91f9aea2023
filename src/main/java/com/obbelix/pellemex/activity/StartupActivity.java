/*
 * Runs the splash screen and decides when to move on to SmsLoginActivity. It trims the cache on a
 * worker thread, drops a duplicate launcher start, and forwards at once when a CourseSession
 * already exists. Otherwise it plays the startup animation while it obtains storage permission,
 * sets up file logging and asks UpdateManager to check for an update. It moves to login when the
 * update check reports failure and the animation has ended, in either order, or immediately when
 * the update is cancelled. A denied permission leads to a dialog that sends the user to the app
 * settings, and onRestart rechecks the permission on return.
 */
package com.obbelix.pellemex.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.CourseSession;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.log.LogFileWriter;
import com.obbelix.pellemex.log.LogUploader;
import com.obbelix.pellemex.thread.ThreadUtils;
import com.obbelix.pellemex.util.CacheCleaner;
import com.obbelix.pellemex.util.LocationPermissionHelper;
import com.obbelix.pellemex.util.StatusBarUtil;
import com.obbelix.pellemex.util.TextUtil;
import com.obbelix.pellemex.util.UpdateManager;
import com.obbelix.pellemex.view.TwoButtonDialog;

public class StartupActivity extends Activity implements UpdateManager.UpdateListener {
    private final String logTag = "StartupActivity";
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private int storageRequestCode = 20;
    private boolean hasStoragePermission = true;
    private LocationPermissionHelper permissionChecker;
    private UpdateManager updateManager;
    /**
     * Set when the settings screen is opened from the dialog, so onRestart rechecks only after
     * that.
     */
    private boolean waitingForSettings = false;
    /**
     * Counts the permission dialogs shown; from the third one on, the message changes.
     */
    private int settingsAttempts = 0;
    /**
     * Together with initFailed, this is one of the two conditions enterLoginIfReady waits for.
     */
    private boolean animationFinished = false;
    private boolean initFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThreadUtils.execute(CacheCleaner::trimIfOverLimit);

        // When the app is started from the launcher while the task already holds other activities,
        // this extra instance finishes and the existing stack stays in front.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent
                    .ACTION_MAIN.equals(action)) {
                finish();
                return;
            }
        }

        // An existing session goes straight to SmsLoginActivity, which in turn forwards to
        // MainActivity.
        if (CourseSession.getInstance() != null) {
            startActivity(new Intent(StartupActivity.this, SmsLoginActivity.class));
            finish();
        } else {
            StatusBarUtil.setStatusBarColor(this, R.color.white);
            StatusBarUtil.setStatusBarDarkMode(this, true);

            setContentView(R.layout.activity_startup);
            // Must follow setContentView, because it reads the first child of the content frame.
            applyFitsSystemWindows();

            permissionChecker = new LocationPermissionHelper(this);
            updateManager = new UpdateManager(this);
            updateManager.setUpdateListener(this);
            // The permission result and the animation end arrive independently of each other.
            checkStoragePermission();

            final ImageView imageView = findViewById(R.id.startup_icon);
            Animation animation = AnimationUtils.loadAnimation(StartupActivity.this, R.anim.start_up_anim);
            imageView.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // If onCheckResult(false) already arrived, this call moves to login; otherwise
                    // it waits for the failed check.
                    animationFinished = true;
                    enterLoginIfReady();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == storageRequestCode) {
            // The loop only logs, for each permission, whether a rationale would be shown.
            for (int n = 0, m = permissions.length; n < m; n++) {
                Logger.verbose(logTag, "yttest onRequestPermissionsResult shouldShow:" +
                        ActivityCompat.shouldShowRequestPermissionRationale(StartupActivity.this, permissions[n]));
            }
            // Only one permission is requested, so only the first result is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasStoragePermission = true;
                initLogging();
                updateManager.checkUpdate();
            } else {
                hasStoragePermission = false;
                showPermissionDialog(getString(R.string.str_need_storage));
            }
        }
    }

    /**
     * From API 23 the permission is checked directly; below that, the result of
     * UpdateManager.createApkFile decides, and a false result still leads to a permission request.
     */
    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasStoragePermission = permissionChecker.isStorageGranted();
        } else {
            hasStoragePermission = updateManager.createApkFile();
        }

        Logger.verbose(logTag, "yttest storagePermission:" + hasStoragePermission + " version:" + Build.VERSION.SDK_INT);
        if (hasStoragePermission) {
            initLogging();
            updateManager.checkUpdate();
        } else {
            ActivityCompat.requestPermissions(StartupActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
        }
    }

    private void showPermissionDialog(final String permissionText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TwoButtonDialog dialog = new TwoButtonDialog(StartupActivity.this, R.style.CommonDialog);
                dialog.setContent(permissionText);
                // Counted each time the dialog is built: the first two dialogs show the passed
                // text, and the third and later show str_write_permission_over.
                settingsAttempts++;
                if (settingsAttempts > 2) {
                    dialog.setContent(getString(R.string.str_write_permission_over));
                }
                dialog.setConfirmText(getString(R.string.str_to_setting));
                dialog.setCancelable(false);
                dialog.setConfirmListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Marks the trip to settings, so onRestart rechecks the permission when
                        // the user comes back.
                        if (permissionChecker != null) {
                            waitingForSettings = true;
                            permissionChecker.openAppSettings();
                        }
                    }
                });

                dialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Cancelling closes the splash screen.
                        finish();
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Below API 23 the flag is not rechecked here, so it keeps its false value and the dialog
        // is shown again.
        if (permissionChecker != null && waitingForSettings) {
            waitingForSettings = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasStoragePermission = permissionChecker.isStorageGranted();
            }
            Logger.verbose("", "yttest onRestart storagePermission:" + hasStoragePermission);
            if (hasStoragePermission) {
                initLogging();
                updateManager.checkUpdate();
            } else {
                showPermissionDialog(getString(R.string.str_need_storage));
            }
        }
    }

    @Override
    public void onCheckResult(boolean succeed) {
        // A successful check does nothing here; only a failed one unlocks navigation.
        if (!succeed) {
            initFailed = true;
            enterLoginIfReady();
        }
    }

    @Override
    public void onCancel() {
        // Cancelling the update goes to login at once, without waiting for the animation.
        Intent intent = new Intent(StartupActivity.this, SmsLoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Both onAnimationEnd and onCheckResult call this, so whichever of them arrives second starts
     * SmsLoginActivity.
     */
    private void enterLoginIfReady() {
        if (initFailed && animationFinished) {
            Intent intent = new Intent(StartupActivity.this, SmsLoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void initLogging() {
        LogFileWriter logFileWriter = null;
        // This is reached from several paths (the first check, the permission result and the
        // return from settings); the setup is skipped once a LogUploader instance exists.
        if (LogUploader.peekInstance() == null) {
            try {
                logFileWriter = LogFileWriter.getInstance(this);
            } catch (Exception e) {
                Log.e("lqp", "init log error: " + TextUtil.getStackTraceString(e));
            }
            // If creating the LogFileWriter threw, null is passed as the listener.
            Logger.setLogListener(logFileWriter);
            LogUploader.getInstance(this);
        }
    }

    protected void applyFitsSystemWindows() {
        // From API 23 on, this marks the first child of the content frame to fit system windows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ViewGroup contentLayout = findViewById(android.R.id.content);
            View rootView = contentLayout.getChildAt(0);
            if (rootView != null)
                rootView.setFitsSystemWindows(true);
        }
    }
}
