/*
 * Shows short messages through one reused Toast and cancels it about one second after each call.
 * Each new call clears the pending hide, so rapid calls update the text in place instead of
 * stacking toasts.
 */
package com.obbelix.pellemex.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastUtil {
    private static Toast toast;
    /**
     * new Handler() binds to the looper of the thread that first loads this class.
     */
    private static Handler handler = new Handler();

    /**
     * 显示一个信息
     */
    public static void showToast(Context context, String string, int time) {
        handler.removeCallbacks(hideRunnable);
        if (toast != null) {
            toast.setText(string);
        } else {
            // context and time are used only when the toast is first created; later calls reuse it
            // and only change the text.
            toast = Toast.makeText(context, "", time);
            toast.setText(string);
        }
        // The toast is hidden after 1000 ms whatever time was passed.
        handler.postDelayed(hideRunnable, 1000);
        toast.show();
    }

    private static Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            toast.cancel();
        }
    };

    public static void showToastRes(Context context, int resId, int time) {
        showToast(context, context.getString(resId), time);
    }
}
