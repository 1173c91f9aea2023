/*
 * Holds the shared plumbing for presenters: a weak reference to the view, a main-thread Handler
 * for posting results back from worker threads, and an optional ProgressDialog whose context comes
 * from the view. Subclasses show progress before they start background work, then post view
 * callbacks and dismissProgress through handler. They read the view through getView, which returns
 * null once the view is collected or destroy has run. Call destroy when the view goes away, so the
 * dialog is closed and the reference is dropped.
 */
package com.obbelix.pellemex.mvp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.YKApplication;
import com.obbelix.pellemex.util.DialogUtils;
import com.obbelix.pellemex.util.ToastUtil;

import java.lang.ref.WeakReference;

public class BasePresenter<T extends BaseView> {

    /**
     * Bound to the main looper, so runnables posted from worker threads run on the UI thread,
     * where the dialog and the view may be touched.
     */
    protected Handler handler;
    protected ProgressDialog progressDialog;
    /**
     * Weak so that a pending background task does not keep a finished Activity or Fragment
     * reachable; destroy clears it and sets it to null.
     */
    private WeakReference<T> viewRef;


    protected BasePresenter(T view) {
        viewRef = new WeakReference<>(view);
        handler = new Handler(Looper.getMainLooper());

        // A Fragment view is tried first and its getActivity() result is the dialog context. An
        // Activity view is used directly. Any other view leaves progressDialog null, and the
        // progress helpers then do nothing.
        if (viewRef.get() instanceof Fragment) {
            progressDialog = new ProgressDialog(((Fragment) viewRef.get()).getActivity());
        } else if (viewRef.get() instanceof Activity) {
            progressDialog = new ProgressDialog((Context) viewRef.get());
        }
    }

    /**
     * Returns null after destroy, or when the referenced view has been garbage collected, which is
     * why callers check it before each callback.
     */
    public T getView() {
        if (viewRef != null) {
            return viewRef.get();
        }
        return null;
    }

    /**
     * Dismisses a showing dialog, then clears both the dialog and the view reference; a second
     * call finds both null and does nothing.
     */
    public void destroy() {
        if (progressDialog != null) {
            dismissProgress();
            progressDialog = null;
        }
        progressDialog = null;
        if (viewRef != null) {
            viewRef.clear();
            viewRef = null;
        }
    }

    protected void showProgress(String message) {
        if (progressDialog != null) {
            DialogUtils.showDialog(progressDialog, message);
        }
    }

    /**
     * The isShowing check means that posting this from several finally blocks, or after destroy,
     * has no effect when nothing is on screen.
     */
    protected void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            DialogUtils.dismissDialog(progressDialog);
        }

    }

    protected void showServerError() {
        showError(null);
    }

    /**
     * A null error falls back to the server_error string resource; the toast uses the application
     * context, so it does not depend on the view still being alive.
     */
    protected void showError(String error) {
        // 接口请求失败，报错
        Context ctx = YKApplication.getInstance().getApplicationContext();
        String msg = error == null ? ctx.getString(R.string.server_error) : error;
        ToastUtil.showToast(YKApplication
                .getInstance().getApplicationContext(),
                msg, Toast.LENGTH_SHORT);
    }

}
