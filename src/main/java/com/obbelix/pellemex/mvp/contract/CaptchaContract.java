/*
 * Pairs a view that is told whether an SMS captcha request succeeded or failed with an abstract
 * presenter base typed to that view.
 */
package com.obbelix.pellemex.mvp.contract;

import com.obbelix.pellemex.mvp.BasePresenter;
import com.obbelix.pellemex.mvp.BaseView;

public interface CaptchaContract {

    interface CaptchaView extends BaseView {
        void onCaptchaSent();

        void onCaptchaFailed();
    }

    abstract class CaptchaBasePresenter extends BasePresenter<CaptchaView> {

        public CaptchaBasePresenter(CaptchaView view) {
            super(view);
        }
    }

}
