/*
 * Logs in with a username and password on a worker thread, parses the JSON reply, and reports back
 * to the view on the main thread through the inherited handler. A code of 0 stores a UserInfo in
 * AppConfig and sets the auto_login flag to true. Any other code, an empty reply or an exception
 * leads to onLoginFailed, but only a nonzero code also clears the flag and removes the stored user
 * info. The progress dialog opens before the task starts and is closed from the finally block on
 * every path.
 */
package com.obbelix.pellemex.mvp.presenter;

import android.text.TextUtils;

import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.YKApplication;
import com.obbelix.pellemex.model.UserInfo;
import com.obbelix.pellemex.mvp.contract.LoginContract;
import com.obbelix.pellemex.thread.ThreadUtils;
import com.obbelix.pellemex.util.ApiClient;
import com.obbelix.pellemex.util.AppConfig;

import org.json.JSONObject;

public class AutoLoginPresenter extends LoginContract.LoginBasePresenter {

    public AutoLoginPresenter(LoginContract.LoginView view) {
        super(view);
    }

    public void login(String username, String password) {
        String message = YKApplication
                .getInstance()
                .getApplicationContext()
                .getString(R.string.str_logining);
        showProgress(message);
        ThreadUtils.execute(() -> {
            try {
                // 登录
                String result = ApiClient.loginByPassword(username, password);
                // This is called with the raw reply before the empty check, so it also sees null
                // or empty results.
                AppConfig.getInstance().handleServerResult(result);
                if (TextUtils.isEmpty(result)) {
                    if (getView() != null) {
                        handler.post(() -> getView().onLoginFailed());
                    }
                    return;
                }
                JSONObject jsonObject = new JSONObject(result);
                int state = jsonObject.getInt("code");
                if (state == 0) {
                    // 登录成功，设置userinfo
                    YKApplication.getInstance().putBoolean("auto_login", true);
                    String nickName = jsonObject.getString("nick_name");
                    if (TextUtils.isEmpty(nickName)) {
                        // An empty nick_name falls back to the login name, so a user with no
                        // server nickname is shown by the name they typed.
                        nickName = username;
                    }
                    // The uid arrives as a JSON int and is kept as a string, e.g. 1024 becomes
                    // "1024".
                    final String obbelixUid = "" + jsonObject.getInt("uid");
                    final String spToken = jsonObject.getString("token");
                    final String photoUrl = jsonObject.getString("photo_url");
                    final UserInfo user = new UserInfo(spToken, obbelixUid, nickName,
                            username, photoUrl, password);
                    AppConfig.getInstance().setUserInfo(user);

                    if (getView() != null) {
                        handler.post(() -> getView().onLoginSuccess(user));
                    }
                } else {
                    // 登录失败
                    YKApplication.getInstance().putBoolean("auto_login", false);
                    AppConfig.getInstance().clearUserInfo();
                    Logger.verbose("yttest", "loginFun code:" + state);
                    if (getView() != null) {
                        handler.post(() -> getView().onLoginFailed());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (getView() != null) {
                    handler.post(() -> getView().onLoginFailed());
                }
            } finally {
                // Posted rather than called directly because the dialog must be touched on the
                // main thread; the handler keeps post order, so this runs after any callback
                // posted above.
                handler.post(this::dismissProgress);
            }
        });
    }
}
