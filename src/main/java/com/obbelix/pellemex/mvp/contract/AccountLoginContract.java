/*
 * Pairs view callbacks for a login that yields a UserInfo on success with an abstract presenter
 * base bound to that view type; CodeLoginPresenter extends this base.
 */
package com.obbelix.pellemex.mvp.contract;

import com.obbelix.pellemex.mvp.BasePresenter;
import com.obbelix.pellemex.mvp.BaseView;
import com.obbelix.pellemex.model.UserInfo;

public interface AccountLoginContract {

    interface AccountLoginView extends BaseView {
        void onLoginSuccess(UserInfo userInfo);

        void onLoginFailed();
    }

    abstract class AccountLoginBasePresenter extends BasePresenter<AccountLoginContract.AccountLoginView> {

        public AccountLoginBasePresenter(AccountLoginContract.AccountLoginView view) {
            super(view);
        }
    }

}
