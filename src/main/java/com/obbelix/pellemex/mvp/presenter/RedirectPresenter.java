/*
 * Resolves a URL to a destination URL on a worker thread and posts the result to the view on the
 * main thread. Code 0 sends dest_url to onRedirect, and a nonzero code is passed to
 * onRedirectError unchanged. An empty reply or a JSONException reports -1, the latter after the
 * server error toast. An empty input URL returns before any dialog is shown.
 */
package com.obbelix.pellemex.mvp.presenter;

import android.text.TextUtils;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.YKApplication;
import com.obbelix.pellemex.mvp.contract.RedirectContract;
import com.obbelix.pellemex.thread.ThreadUtils;
import com.obbelix.pellemex.util.ApiClient;
import com.obbelix.pellemex.util.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class RedirectPresenter extends RedirectContract.RedirectBasePresenter {

    public RedirectPresenter(RedirectContract.RedirectView view) {
        super(view);
    }

    public void redirect(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String message = YKApplication
                .getInstance()
                .getApplicationContext()
                .getString(R.string.str_logining);
        // The dialog reuses the login progress string.
        showProgress(message);
        ThreadUtils.execute(() -> {
            try {
                String result = ApiClient.getRecordUrl(url);
                AppConfig.getInstance().handleServerResult(result);
                if (TextUtils.isEmpty(result)) {
                    if (getView() != null) {
                        // -1 is used for failures that carry no server code: here an empty reply,
                        // and below a parse error.
                        handler.post(() -> getView().onRedirectError(-1));
                    }
                    return;
                }
                JSONObject jsonObject = new JSONObject(result);
                int state = jsonObject.getInt("code");
                if (state == 0) {
                    String dstUrl = jsonObject.getString("dest_url");
                    if (getView() != null) {
                        handler.post(() -> getView().onRedirect(dstUrl));
                    }
                } else {
                    if (getView() != null) {
                        handler.post(() -> getView().onRedirectError(state));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (getView() != null) {
                    handler.post(() -> {
                        showServerError();
                        getView().onRedirectError(-1);
                    });
                }
            } finally {
                handler.post(this::dismissProgress);
            }
        });
    }
}
