/*
 * Logs in with a username and SMS code on a worker thread and posts the outcome to the view on the
 * main thread. Code 0 builds a UserInfo from the reply and stores it in AppConfig before calling
 * onLoginSuccess. A nonzero code clears the auto_login flag and the stored user info, then calls
 * onLoginFailed. An exception shows only the server error toast, and an empty reply ends the task
 * with no callback; on every path the finally block closes the progress dialog.
 */
package com.obbelix.pellemex.mvp.presenter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.YKApplication;
import com.obbelix.pellemex.model.UserInfo;
import com.obbelix.pellemex.mvp.contract.AccountLoginContract;
import com.obbelix.pellemex.thread.ThreadUtils;
import com.obbelix.pellemex.util.ApiClient;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.util.ToastUtil;

import org.json.JSONObject;

public class CodeLoginPresenter extends AccountLoginContract.AccountLoginBasePresenter {

    public CodeLoginPresenter(AccountLoginContract.AccountLoginView view) {
        super(view);
    }


    /**
     * Logs in with the SMS code through ApiClient.loginByCode.
     */
    public void login(String username, String code) {
        String message = YKApplication
                .getInstance()
                .getApplicationContext()
                .getString(R.string.str_logining);
        showProgress(message);
        ThreadUtils.execute(() -> {
            try {
                // 登录
                String result = ApiClient.loginByCode(username, code);
                // This is called before the empty check, so it also receives an empty or null
                // reply.
                AppConfig.getInstance().handleServerResult(result);
                if (TextUtils.isEmpty(result)) {
                    // Returning here skips every view callback, but the finally block still posts
                    // dismissProgress.
                    return;
                }
                JSONObject json = new JSONObject(result);
                int state = json.getInt("code");
                // Unlike the password login, success here does not set the auto_login flag.
                if (state == 0) {
                    // 登录成功，设置userinfo
                    String nickName = json.getString("nick_name");
                    if (TextUtils.isEmpty(nickName)) {
                        nickName = username;
                    }
                    // The uid is read as an int and stored as its decimal string, e.g. 57 becomes
                    // "57".
                    final String obbelixUid = "" + json.getInt("uid");
                    final String spToken = json.getString("token");
                    final String photoUrl = json.getString("photo_url");
                    // The stored pwd comes from the server response, not from the code the
                    // user typed.
                    final String pwd = json.getString("pwd");
                    final UserInfo user = new UserInfo(spToken, obbelixUid, nickName,
                            username, photoUrl, pwd);
                    AppConfig.getInstance().setUserInfo(user);
                    handler.post(() -> {
                        if (getView() != null) {
                            getView().onLoginSuccess(user);
                        }
                    });
                } else {
                    // 登录失败
                    YKApplication.getInstance().putBoolean("auto_login", false);
                    // Clearing the stored user after a rejected code means a failed attempt leaves
                    // no earlier user info in AppConfig.
                    AppConfig.getInstance().clearUserInfo();
                    Logger.verbose("yttest", "loginFun code:" + state);
                    handler.post(() -> {
                        if (getView() != null) {
                            getView().onLoginFailed();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An exception, such as a malformed reply or a missing field, gives only a toast;
                // the view gets neither onLoginSuccess nor onLoginFailed.
                handler.post(() -> {
                    // 登录失败
                    Context ctx = YKApplication.getInstance().getApplicationContext();
                    ToastUtil.showToast(
                            YKApplication.getInstance().getApplicationContext(),
                            ctx.getString(R.string.server_error),
                            Toast.LENGTH_SHORT);
                });
            } finally {
                handler.post(this::dismissProgress);
            }
        });
    }
}
