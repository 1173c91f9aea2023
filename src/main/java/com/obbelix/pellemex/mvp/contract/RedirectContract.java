/*
 * Pairs a view that receives either a destination URL or an int error code with an abstract
 * presenter base bound to that view type.
 */
package com.obbelix.pellemex.mvp.contract;

import com.obbelix.pellemex.mvp.BasePresenter;
import com.obbelix.pellemex.mvp.BaseView;

public interface RedirectContract {

    interface RedirectView extends BaseView {
        void onRedirectError(int errorCode);

        void onRedirect(String url);
    }

    abstract class RedirectBasePresenter extends BasePresenter<RedirectView> {

        public RedirectBasePresenter(RedirectView view) {
            super(view);
        }
    }
}
