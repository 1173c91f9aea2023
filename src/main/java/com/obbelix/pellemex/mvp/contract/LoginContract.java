/*
 * Has the same shape as the account login contract: a view told of login success with a UserInfo
 * or of failure; AutoLoginPresenter extends it.
 */
package com.obbelix.pellemex.mvp.contract;

import com.obbelix.pellemex.mvp.BasePresenter;
import com.obbelix.pellemex.mvp.BaseView;
import com.obbelix.pellemex.model.UserInfo;

public interface LoginContract {

    interface LoginView extends BaseView {
        void onLoginSuccess(UserInfo userInfo);

        void onLoginFailed();
    }

    abstract class LoginBasePresenter extends BasePresenter<LoginContract.LoginView> {

        public LoginBasePresenter(LoginContract.LoginView view) {
            super(view);
        }
    }
}
