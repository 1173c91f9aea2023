/*
 * Shows a ProgressDialog as a spinner with a message, or cancels it; each helper acts directly on
 * the dialog it is given.
 */
package com.obbelix.pellemex.util;

import android.app.ProgressDialog;

public class DialogUtils {
    public static void dismissDialog(ProgressDialog progressDialog) {
        progressDialog.cancel();
    }

    public static void showDialog(ProgressDialog progressDialog, String msg) {
        toggleDialog(progressDialog, true, msg);
    }


    /**
     * When available is false, msg is ignored and the dialog is cancelled, as in dismissDialog.
     */
    public static void toggleDialog(ProgressDialog progressDialog, boolean available, String msg) {
        if (available) {
            progressDialog.setMessage(msg);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        } else {
            progressDialog.cancel();
        }
    }
}
