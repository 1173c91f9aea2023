/*
 * Defines the avatar upload pair: the view is told the uploaded image's URL, and every concrete
 * presenter must implement uploadAvatar, which takes a file path.
 */
package com.obbelix.pellemex.mvp.contract;

import com.obbelix.pellemex.mvp.BasePresenter;
import com.obbelix.pellemex.mvp.BaseView;

public interface AvatarContract {

    interface AvatarView extends BaseView {
        void onAvatarUploaded(String url);
    }

    abstract class AvatarBasePresenter extends BasePresenter<AvatarView> {

        public AvatarBasePresenter(AvatarView view) {
            super(view);
        }

        public abstract void uploadAvatar(String path);
    }

}
