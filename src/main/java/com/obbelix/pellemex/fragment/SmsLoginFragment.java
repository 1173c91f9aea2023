/*
 * Second login step: shows where the SMS code is sent, requests the code or waits out a recent
 * one, and logs in once the code is entered. The phone number comes from the arguments. initData
 * either resumes a countdown for a code sent within the last 30 seconds or asks
 * CaptchaSendPresenter for a new one. onCaptchaSent then starts a 30-second countdown, and
 * onCaptchaFailed re-shows the resend link. A complete code goes to CodeLoginPresenter, and
 * onLoginSuccess hands the user to SmsLoginActivity. Returning to the foreground and connectivity
 * broadcasts retry the login with a four-character code.
 */
package com.obbelix.pellemex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbelix.rtc.NetworkUtil;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.YKApplication;
import com.obbelix.pellemex.activity.SmsLoginActivity;
import com.obbelix.pellemex.model.UserInfo;
import com.obbelix.pellemex.mvp.contract.AccountLoginContract;
import com.obbelix.pellemex.mvp.contract.CaptchaContract;
import com.obbelix.pellemex.mvp.presenter.CaptchaSendPresenter;
import com.obbelix.pellemex.mvp.presenter.CodeLoginPresenter;
import com.obbelix.pellemex.util.CountDownHelper;
import com.obbelix.pellemex.util.SafeClickListener;
import com.obbelix.pellemex.view.smscode.SmsCodeEditText;

/**
 * Description: 验证短信
 */
public class SmsLoginFragment extends BaseFragment implements CaptchaContract.CaptchaView,
        AccountLoginContract.AccountLoginView {
    private SmsCodeEditText smsCodeInput;
    private String phoneNumber;
    private TextView sendPhoneText;
    private TextView remainSecondsText;
    private TextView sendSmsText;
    private View remindView;
    private CountDownHelper countDownHelper;
    private CodeLoginPresenter loginPresenter;
    private CaptchaSendPresenter sendSmsPresenter;
    /**
     * Set alongside the base paused flag and read by the connectivity receiver.
     */
    private boolean isPaused;
    /**
     * False until the first onResume, so only later resumes retry the login.
     */
    private boolean hasResumed;

    public static SmsLoginFragment newInstance(Bundle bundle) {
        SmsLoginFragment fragment = new SmsLoginFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_input_sms, container, false);
        // Presenters must exist before initData, which may request a code at once, and initData
        // also needs the views found by initViews.
        loginPresenter = new CodeLoginPresenter(this);
        sendSmsPresenter = new CaptchaSendPresenter(this);
        initViews(view);
        initData();
        toggleKeyboard();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Consumes every touch on this view, since it is added over the phone screen in the same
        // container and touches would otherwise reach the views below.
        view.setOnTouchListener((v, event) -> true);
    }

    private void initData() {
        // The callback passed in restores the resend link and hides the countdown and the
        // reminder.
        countDownHelper = new CountDownHelper(remainSecondsText,
                integer -> {
                    sendSmsText.setVisibility(View.VISIBLE);
                    remainSecondsText.setVisibility(View.GONE);
                    remindView.setVisibility(View.INVISIBLE);
                });

        // 获取手机号
        Bundle bundle = getArguments();
        if (bundle != null) {
            phoneNumber = bundle.getString("phoneNumber");
            if (!TextUtils.isEmpty(phoneNumber)) {
                String info = String.format(getString(R.string.sms_will_send_to), phoneNumber);
                sendPhoneText.setText(info);
                startCountdownIfSent();
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The matching unregister is in onDestroyView(); the two must stay paired, or the receiver is
        // registered twice or unregistered without registration.
        activity.registerReceiver(connectivityReceiver, filter);
    }

    private void initViews(View view) {
        view.findViewById(R.id.v_back).setOnClickListener(v -> {
            goBack();
        });
        smsCodeInput = view.findViewById(R.id.et_sms_code);
        remainSecondsText = view.findViewById(R.id.tv_remain_seconds);
        sendPhoneText = view.findViewById(R.id.tv_send_phone);
        sendSmsText = view.findViewById(R.id.tv_send_sms);
        sendSmsText.setVisibility(View.VISIBLE);
        remindView = view.findViewById(R.id.tv_remind);
        smsCodeInput.setInputCompleteListener((editText, code) -> loginPresenter.login(phoneNumber, code));

        sendSmsText.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                sendSms();
            }
        });
    }

    public void goBack() {
        activity.onBackPressed();
    }

    private void startCountdownIfSent() {
        // Example: a stored send time 12 seconds ago gives countSecond 12 and an 18-second
        // countdown with the reminder shown. No stored time (0), or one more than 30 seconds ago,
        // requests a new code.
        long oldTime = YKApplication.getInstance().getLong("old_send_sms_time", 0L);
        long countSecond = (System.currentTimeMillis() - oldTime) / 1000L;
        if (oldTime > 0 && countSecond <= 30) {//如果30秒内发送过短信
            remindView.setVisibility(View.VISIBLE);
            startCountdown((int) (30 - countSecond));
        } else {
            sendSms();
        }
    }

    private void sendSms() {
        sendSmsPresenter.requestCaptcha(phoneNumber);
    }

    /**
     * Hides the resend link for the duration, and the CountDownHelper callback shows it again.
     */
    private void startCountdown(int duration) {
        remainSecondsText.setVisibility(View.VISIBLE);
        sendSmsText.setVisibility(View.GONE);
        countDownHelper.start(duration);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (countDownHelper != null)
            countDownHelper.cancel();
        if (loginPresenter != null) {
            loginPresenter.destroy();
            loginPresenter = null;
        }
        if (sendSmsPresenter != null) {
            sendSmsPresenter.destroy();
            sendSmsPresenter = null;
        }
        activity.unregisterReceiver(connectivityReceiver);
    }

    /**
     * Hands the logged-in user to the host, which must be SmsLoginActivity.
     */
    @Override
    public void onLoginSuccess(UserInfo userInfo) {
        ((SmsLoginActivity) activity).onLoginSuccess(userInfo);
    }

    @Override
    public void onLoginFailed() {
    }

    /**
     * Called after the code request succeeds; it switches the text to the sent message and starts
     * the full 30-second countdown.
     */
    @Override
    public void onCaptchaSent() {
        String info = String.format(getString(R.string.sms_has_bean_sent_to), phoneNumber);
        sendPhoneText.setText(info);

        startCountdown(30);
    }

    /**
     * Only re-shows the resend link; the countdown state is left unchanged.
     */
    @Override
    public void onCaptchaFailed() {
        sendSmsText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        // The first resume is the initial display and only sets hasResumed; each later one calls
        // submitSmsCodeIfReady.
        if (hasResumed) submitSmsCodeIfReady();
        else hasResumed = true;
    }

    /**
     * Logs in only when a network is available and exactly four characters have been entered.
     */
    private void submitSmsCodeIfReady() {
        if (NetworkUtil.isNetworkAvailable(activity) && smsCodeInput.getContent().length() == 4) {
            loginPresenter.login(phoneNumber, smsCodeInput.getContent());
        }
    }

    /**
     * Ignores broadcasts while paused or with another action; otherwise a connectivity change
     * retries the login through submitSmsCodeIfReady.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("LOG_CAT", "isPause=" + isPaused);
            if (!isPaused && TextUtils.equals(ConnectivityManager.CONNECTIVITY_ACTION, intent.getAction())) {
                submitSmsCodeIfReady();
            }
        }
    };
}
