/*
 * Asks the server to send an SMS captcha to a phone number on a worker thread and reports the
 * outcome to the view on the main thread. Code 0 records the send time under old_send_sms_time and
 * calls onCaptchaSent. An empty reply calls onCaptchaFailed alone, while a nonzero code or an
 * exception also shows the send failure toast. The progress dialog opens before the request and is
 * closed from the finally block.
 */
package com.obbelix.pellemex.mvp.presenter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.YKApplication;
import com.obbelix.pellemex.mvp.contract.CaptchaContract;
import com.obbelix.pellemex.thread.ThreadUtils;
import com.obbelix.pellemex.util.ApiClient;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.util.ToastUtil;

import org.json.JSONObject;

public class CaptchaSendPresenter extends CaptchaContract.CaptchaBasePresenter {


    public CaptchaSendPresenter(CaptchaContract.CaptchaView view) {
        super(view);
    }


    public void requestCaptcha(String phone) {
        String message = YKApplication
                .getInstance()
                .getApplicationContext()
                .getString(R.string.retrieving_captcha);
        showProgress(message);
        ThreadUtils.execute(() -> {
            try {
                String result = ApiClient.sendSmsCode(phone);
                AppConfig.getInstance().handleServerResult(result);
                if (TextUtils.isEmpty(result)) {
                    handler.post(() -> {
                        if (getView() != null) {
                            getView().onCaptchaFailed();
                        }
                    });
                    return;
                }
                JSONObject jsonObject = new JSONObject(result);
                int state = jsonObject.getInt("code");
                if (state == 0) {
                    YKApplication.getInstance()
                            .putLong("old_send_sms_time", System.currentTimeMillis());
                    handler.post(() -> {
                        if (getView() != null) {
                            getView().onCaptchaSent();
                        }
                    });
                } else {
                    // The view is checked both before posting and again inside the runnable,
                    // because it may be collected between the two.
                    if (getView() != null) {
                        handler.post(() -> {
                            showSmsFailure();
                            if (getView() != null) {
                                getView().onCaptchaFailed();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (getView() != null) {
                    handler.post(() -> {
                        showSmsFailure();
                        if (getView() != null) {
                            getView().onCaptchaFailed();
                        }
                    });
                }
            } finally {
                handler.post(this::dismissProgress);
            }
        });
    }

    /**
     * Shows the send_sms_failure string as a short toast on the application context, independent
     * of the view.
     */
    private void showSmsFailure() {
        // 没有获取到短信验证码，报错
        Context ctx = YKApplication.getInstance().getApplicationContext();
        ToastUtil.showToast(YKApplication
                .getInstance().getApplicationContext(),
                ctx.getString(R.string.send_sms_failure), Toast.LENGTH_SHORT);
    }
}
