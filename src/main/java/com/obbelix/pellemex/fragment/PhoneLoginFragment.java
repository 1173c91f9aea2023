/*
 * Collects a phone number as the first login step and hands it to the next step. initViews
 * prefills the number from the arguments and enables the login button only while the text is 11
 * characters long. On click it checks the trimmed number before adding SmsLoginFragment on top in
 * the host's fragment_container. The ID-login link adds IdLoginFragment the same way, and the two
 * agreement links open FgtActivity with a url and title. Both fragment pushes and the title click
 * cast the host to SmsLoginActivity, so this fragment works only inside that activity.
 */
package com.obbelix.pellemex.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.activity.FgtActivity;
import com.obbelix.pellemex.activity.SmsLoginActivity;
import com.obbelix.pellemex.util.SafeClickListener;
import com.obbelix.pellemex.util.SimpleTextWatcher;
import com.obbelix.pellemex.util.ToastUtil;

import java.util.regex.Pattern;

/**
 * Description: 验证手机号码
 */
public class PhoneLoginFragment extends BaseFragment {
    private EditText phoneInput;
    private Button loginButton;
    /**
     * Last number read from the arguments or the input; it is rewritten on each login or ID-login
     * click.
     */
    private String phoneNumber;

    /**
     * The arguments may carry a phoneNumber string that is used to prefill the input.
     */
    public static PhoneLoginFragment newInstance(Bundle bundle) {
        PhoneLoginFragment fragment = new PhoneLoginFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_input_phone, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        phoneInput = view.findViewById(R.id.et_phone);
        loginButton = view.findViewById(R.id.v_login);
        view.findViewById(R.id.v_user_agreement)
                .setOnClickListener(new SafeClickListener() {
                    @Override
                    protected void onSafeClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("url", "https://class.app.example/agreement.html");
                        bundle.putString("title", PhoneLoginFragment.this.getString(R.string.user_agreement));
                        FgtActivity.start(activity, 3, bundle);
                    }
                });
        view.findViewById(R.id.v_privacy_agreement)
                .setOnClickListener(new SafeClickListener() {
                    @Override
                    protected void onSafeClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("url", "https://class.app.example/privacy_protection.html");
                        bundle.putString("title", PhoneLoginFragment.this.getString(R.string.privacy_agreement));
                        FgtActivity.start(activity, 3, bundle);
                    }
                });
        view.findViewById(R.id.v_id_login)
                .setOnClickListener(new SafeClickListener() {
                    @Override
                    protected void onSafeClick(View v) {
                        openIdLogin();
                    }
                });
        final View clearView = view.findViewById(R.id.v_clear);
        // Runs on each edit: the clear icon appears for any text, and the button is enabled at
        // exactly 11 characters, counted before trimming.
        phoneInput.addTextChangedListener(new SimpleTextWatcher(s -> {
            if (TextUtils.isEmpty(s)) {
                clearView.setVisibility(View.INVISIBLE);
            } else {
                clearView.setVisibility(View.VISIBLE);
            }

            if (s.length() == 11) {
                loginButton.setEnabled(true);
            } else {
                loginButton.setEnabled(false);
            }

        }));
        // Prefill comes after the watcher is attached, so setText also sets the button and clear
        // icon states.
        if (getArguments() != null) {
            phoneNumber = getArguments().getString("phoneNumber");
            if (!TextUtils.isEmpty(phoneNumber)) {
                phoneInput.setText(phoneNumber);
            }
        }

        loginButton.setOnClickListener(v -> {
            // The click path trims, so text the watcher enabled can still fail here: " 1381234567"
            // is 11 characters with the space but 10 after trimming, and it shows the
            // invalid-number toast.
            phoneNumber = phoneInput.getText().toString().trim();
            if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.length() == 11 && isValidPhone(phoneNumber)) {
                Bundle bundle = new Bundle();
                bundle.putString("phoneNumber", phoneNumber);
                openSmsLogin(bundle);
            } else {
                ToastUtil.showToast(activity, getString(R.string.invalid_phone_number), Toast.LENGTH_SHORT);
            }
        });

        view.findViewById(R.id.v_clear)
                .setOnClickListener(v -> phoneInput.setText(""));

        TextView titleView = view.findViewById(R.id.v_title);
        titleView.setOnClickListener(v -> ((SmsLoginActivity) activity).openBackDoor(titleView));
    }

    /**
     * Adds rather than replaces, so the phone screen stays underneath, and records a back-stack
     * entry so back returns to it.
     */
    public void openSmsLogin(Bundle bundle) {
        ((SmsLoginActivity) activity).getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, SmsLoginFragment.newInstance(bundle))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Passes the trimmed input as phoneNumber whatever it holds, including an empty string,
     * without the checks the login button applies.
     */
    public void openIdLogin() {
        phoneNumber = phoneInput.getText().toString().trim();
        Bundle bundle = new Bundle();
        bundle.putString("phoneNumber", phoneNumber);
        ((SmsLoginActivity) activity).getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, IdLoginFragment.newInstance(bundle))
                .addToBackStack(null)
                .commit();
    }

    /**
     * 验证手机号
     *
     * @param phone 需要验证的手机号
     * @return 返回是否验证成功, true: 成功 false: 失败
     */
    private boolean isValidPhone(String phone) {
        // Pattern.matches must match the whole string, so only 11-character input passes: a
        // leading 1, one character from the bracketed set, then nine digits.
        String reg = "^1[3|4|5|6|7|8|9][0-9]\\d{8}$";
        return phone != null && phone.length() > 0 && Pattern.matches(reg, phone);
    }
}
