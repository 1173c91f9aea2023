/*
 * Runs the login screen. When no CourseSession exists, it restores the server index saved under
 * "server_id" and tries an automatic login with credentials stored as JSON in UserDao. It inflates
 * the container layout with PhoneLoginFragment only when no auto-login is attempted or the attempt
 * fails. AutoLoginPresenter performs the login and calls back onLoginSuccess or onLoginFailed. A
 * success saves the server id, the auto_login flag and the user record, then opens MainActivity or
 * ForceEditNameActivity depending on the user name. Fragment commits and pops that arrive after
 * state is saved are queued and run in onPostResume.
 */
package com.obbelix.pellemex.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obbelix.pellemex.CourseSession;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.YKApplication;
import com.obbelix.pellemex.db.UserDao;
import com.obbelix.pellemex.fragment.PhoneLoginFragment;
import com.obbelix.pellemex.model.UserInfo;
import com.obbelix.pellemex.mvp.contract.LoginContract;
import com.obbelix.pellemex.mvp.presenter.AutoLoginPresenter;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.util.GsonUtils;
import com.obbelix.pellemex.util.StatusBarUtil;
import com.obbelix.pellemex.view.EnvPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsLoginActivity extends FragmentActivity
        implements LoginContract.LoginView, EnvPopupWindow.OnItemSelectListener {

    /**
     * Created in initServer and destroyed in onDestroy, so login calls need initServer to have run
     * first.
     */
    private AutoLoginPresenter loginPresenter;
    /**
     * Server index, where 0 is the debug environment; it selects the saved-credential record and
     * is pushed to AppConfig.
     */
    private int serverId = 1;

    /**
     * Phone number taken from the saved credentials and handed to PhoneLoginFragment; it stays
     * null when nothing was loaded.
     */
    private String phoneNumber;
    private UserDao localStore = new UserDao(this);

    /**
     * Set once setUpContent runs, so a late onLoginFailed does not inflate the layout a second
     * time.
     */
    private boolean started = false;
    /**
     * Taps counted toward opening the server popup; resetTapCountTask sets it back to 0 after 200
     * ms without a tap.
     */
    private int backDoorTapCount = 0;
    /**
     * Assigned in setUpContent and null until then; openBackDoor posts its reset task on it.
     */
    private Handler handler;
    private EnvPopupWindow serverModePopup;

    /**
     * 复位点击事件统计值
     */
    private Runnable resetTapCountTask = () -> {
        if (backDoorTapCount > 0) backDoorTapCount = 0;
    };

    /**
     * 状态已保存时延迟到 onPostResume 执行的操作
     */
    private List<Runnable> pendingActions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An existing session skips login entirely.
        if (isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            // initServer must run before tryAutoLogin, because loadSavedCredentials picks its
            // record by serverId and login needs the presenter.
            initServer();
            // While an auto-login is in flight the screen stays empty; if it fails, onLoginFailed
            // sets up the content.
            if (!tryAutoLogin()) setUpContent();
        }
    }

    private boolean isLoggedIn() {
        return CourseSession.getInstance() != null;
    }

    private void initServer() {
        loginPresenter = new AutoLoginPresenter(this);
        serverId = YKApplication.getInstance().getInt("server_id", serverId);
        AppConfig.getInstance().setServerIndex(serverId);
    }

    /**
     * Returns true only when a saved record exists, the auto_login preference is true, and both
     * phone and password are non-empty; in that case the login request has already been sent.
     * phoneNumber is updated from the record even when auto-login is off.
     */
    private boolean tryAutoLogin() {
        boolean autoLogin;
        UserInfo userInfo = loadSavedCredentials();
        if (userInfo != null) {
            phoneNumber = userInfo.getUserPhone();
            String password = userInfo.getPassword();
            autoLogin = YKApplication.getInstance().getBoolean("auto_login", false)
                    && !TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(password);

            if (autoLogin) {
                login(phoneNumber, password);
            }
        } else {
            autoLogin = false;
        }

        return autoLogin;
    }

    /**
     * Only server ids 0 and 1 map to a stored record here, with 0 reading record 2 and 1 reading
     * record 1; any other id leaves user null, and the method returns null, as it also does for an
     * empty record.
     */
    public UserInfo loadSavedCredentials() {
        UserInfo userInfo = null;
        String user = null;
        if (serverId == 0) {
            // 调试环境
            user = localStore.getUserValue(2);
        } else if (serverId == 1) {
            user = localStore.getUserValue(1);
        }

        if (!TextUtils.isEmpty(user)) {
            userInfo = GsonUtils.gson.fromJson(user, UserInfo.class);
        }

        return userInfo;
    }

    public void login(String phoneNumber, String password) {
        loginPresenter.login(phoneNumber, password);
    }

    @Override
    public void onLoginSuccess(UserInfo userInfo) {
        saveLoginState(userInfo);

        // Accepts names made of one or more ASCII letters or characters in the range U+4E00 to
        // U+9FA5; for example "Lily" leads to MainActivity, while "Lily2" or a name containing a
        // space leads to ForceEditNameActivity.
        Pattern pattern = Pattern.compile("^[a-zA-Z\u4e00-\u9fa5]+$");
        Matcher matcher = pattern.matcher(userInfo.getUserName());
        Intent intent = matcher.matches() ? new Intent(this, MainActivity.class) :
                new Intent(this, ForceEditNameActivity.class);
        finish();
        startActivity(intent);
    }

    /**
     * Server 1 writes record 1, server 2 writes record 3, and any other id, including 0, writes
     * record 2; a missing record is inserted and an existing one is updated.
     */
    private void saveLoginState(UserInfo userInfo) {
        YKApplication.getInstance().putBoolean("auto_login", true);
        YKApplication.getInstance().putInt("server_id", serverId);
        AppConfig.getInstance().setLoginState(serverId);

        int dbId = 2;
        switch (serverId) {
            case 1:
                dbId = 1;
                break;
            case 2:
                dbId = 3;
                break;
        }
        String user = localStore.getUserValue(dbId);
        if (user == null) {
            localStore.insertUser(dbId, GsonUtils.toJson(userInfo));
        } else {
            localStore.updateUser(dbId, GsonUtils.toJson(userInfo));
        }
    }

    @Override
    public void onLoginFailed() {
        // Shows the form only when an auto-login failed before the content was set up.
        if (!started) setUpContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the popup on destroy keeps its window from outliving the activity.
        if (serverModePopup != null && serverModePopup.isShowing()) {
            serverModePopup.dismiss();
            serverModePopup = null;
        }
        if (loginPresenter != null) {
            loginPresenter.destroy();
            loginPresenter = null;
        }
    }

    public void openBackDoor(View v) {
        if (backDoorTapCount < 0) return;

        // Each tap that comes within 200 ms of the previous one keeps counting; the seventh opens
        // the popup on the current serverId and restarts the count at zero.
        backDoorTapCount++;
        if (backDoorTapCount >= 7) {
            if (serverModePopup == null) {
                serverModePopup = new EnvPopupWindow(this, v, this);
            }
            serverModePopup.setSelectedIndex(serverId);
            // The tapped view stays disabled while the popup is open.
            v.setEnabled(false);
            // The view's width and half its height place the popup at its end side, centred
            // vertically.
            serverModePopup.showAsDropDown(v, v.getWidth(),
                    v.getHeight() / 2, Gravity.END | Gravity.CENTER_VERTICAL);
            backDoorTapCount = 0;
        } else {
            // Reposting the reset on every tap keeps the count alive only while taps stay under
            // 200 ms apart; one longer pause sets it back to 0.
            handler.removeCallbacks(resetTapCountTask);
            handler.postDelayed(resetTapCountTask, 200);
        }
    }

    /**
     * On API 23 and above only, this marks the first child of the content frame to fit system
     * windows, so it is inset for the system bars.
     */
    protected void applyFitsSystemWindows() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ViewGroup contentLayout = findViewById(android.R.id.content);
            View rootView = contentLayout.getChildAt(0);
            if (rootView != null) rootView.setFitsSystemWindows(true);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to this screen retries auto-login; the result is ignored, so the current
        // content stays when no attempt is made.
        tryAutoLogin();
    }

    @Override
    public void onItemSelected(int id) {
        // Servers 0 and 2 switch to LoginActivity and finish this screen, while server 1 keeps it.
        // For any id, serverId is then pushed to AppConfig, auto_login is turned off and the
        // cached user info is cleared, so no auto-login happens until a successful login sets the
        // flag again.
        serverId = id;
        switch (serverId) {
            case 0:
                YKApplication.getInstance().putInt("server_id", 0);
                Toast.makeText(this, getString(R.string.str_mode_debug), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(SmsLoginActivity.this, LoginActivity.class));
                finish();
                break;
            case 1:
                YKApplication.getInstance().putInt("server_id", 1);
                Toast.makeText(this, getString(R.string.str_mode_pd), Toast.LENGTH_SHORT).show();
                break;
            case 2:
                YKApplication.getInstance().putInt("server_id", 2);
                Toast.makeText(this, getString(R.string.str_mode_rd), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(SmsLoginActivity.this, LoginActivity.class));
                finish();
                break;
        }
        AppConfig.getInstance().setServerIndex(serverId);

        YKApplication.getInstance().putBoolean("auto_login", false);
        AppConfig.getInstance().clearUserInfo();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // While fragments are on the back stack, Back pops the latest login step instead of
        // leaving the activity.
        if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
            popLoginStep();
        } else {
            super.onBackPressed();
        }
    }

    private void popLoginStep() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // FragmentManager rejects a pop after onSaveInstanceState, so the pop is queued and run
        // from onPostResume.
        if (fragmentManager.isStateSaved()) {
            postWhenResumed(new Runnable() {
                @Override
                public void run() {
                    getSupportFragmentManager().popBackStack();
                }
            });
        } else {
            fragmentManager.popBackStack();
        }
    }

    private void postWhenResumed(Runnable action) {
        pendingActions.add(action);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (pendingActions != null && !pendingActions.isEmpty()) {
            // Only the most recently queued action runs; the clear discards any earlier ones.
            pendingActions.get(pendingActions.size() - 1).run();
            pendingActions.clear();
        }
    }

    private void setUpContent() {
        started = true;
        handler = new Handler();

        setContentView(R.layout.activity_container);

        StatusBarUtil.setStatusBarColor(this, R.color.white);
        StatusBarUtil.setStatusBarDarkMode(this, true);
        applyFitsSystemWindows();

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Fragment commits are deferred when state is already saved, same as popLoginStep. A
        // screen recreated from saved state has its fragments back already.
        if (fragmentManager != null && fragmentManager.findFragmentById(R.id.fragment_container) == null) {
            if (fragmentManager.isStateSaved()) {
                postWhenResumed(new Runnable() {
                    @Override
                    public void run() {
                        showPhoneLoginFragment();
                    }
                });
            } else {
                showPhoneLoginFragment();
            }
        }
    }

    private void showPhoneLoginFragment() {
        Bundle bundle = new Bundle();
        // Passes the phone number from the saved credentials, or null when none was loaded.
        bundle.putString("phoneNumber", phoneNumber);
        PhoneLoginFragment loginFragment = PhoneLoginFragment.newInstance(bundle);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, loginFragment)
                .commit();
    }
}
