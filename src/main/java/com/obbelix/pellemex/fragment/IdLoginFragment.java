/*
 * Phone-number and password login screen that must be hosted by SmsLoginActivity, since it casts
 * the activity for login and saved credentials. The phone number comes from the "phoneNumber"
 * argument. The saved password is filled in only when the stored account has the same phone. Login
 * sends the MD5 of the entered password to the activity.
 */
package com.obbelix.pellemex.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.activity.SmsLoginActivity;
import com.obbelix.pellemex.model.UserInfo;
import com.obbelix.pellemex.util.CryptoUtils;
import com.obbelix.pellemex.util.SimpleTextWatcher;
import com.obbelix.pellemex.util.ToastUtil;

/**
 * desc   : 手机号、密码登录
 */
public class IdLoginFragment extends BaseFragment {
    private EditText phoneInput;
    private EditText passwordInput;

    /**
     * The optional "phoneNumber" argument prefills the phone field.
     */
    public static IdLoginFragment newInstance(Bundle data) {
        IdLoginFragment fragment = new IdLoginFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_id_login, container, false);
        initViews(rootView);
        // Runs after initViews so the text watchers are in place and update the clear and login
        // buttons for the prefilled text.
        fillSavedAccount();
        return rootView;
    }

    private void initViews(View view) {
        phoneInput = view.findViewById(R.id.et_phone_num);
        passwordInput = view.findViewById(R.id.et_login_pwd);
        View clearPhoneButton = view.findViewById(R.id.v_clear_phone);
        View loginButton = view.findViewById(R.id.v_login);
        View clearPasswordButton = view.findViewById(R.id.v_clear_pwd);
        View backButton = view.findViewById(R.id.v_back);
        backButton.setOnClickListener(v -> activity.onBackPressed());
        clearPhoneButton.setOnClickListener(v -> phoneInput.setText(""));
        clearPasswordButton.setOnClickListener(v -> passwordInput.setText(""));
        passwordInput.addTextChangedListener(new SimpleTextWatcher(password -> {
            if (TextUtils.isEmpty(password)) {
                clearPasswordButton.setVisibility(View.INVISIBLE);
            } else {
                clearPasswordButton.setVisibility(View.VISIBLE);
            }
        }));
        // The login button's enabled state follows only the phone field; an empty password is
        // caught in the click handler.
        phoneInput.addTextChangedListener(new SimpleTextWatcher(phoneNum -> {
            if (TextUtils.isEmpty(phoneNum)) {
                loginButton.setEnabled(false);
                clearPhoneButton.setVisibility(View.INVISIBLE);
            } else {
                loginButton.setEnabled(true);
                clearPhoneButton.setVisibility(View.VISIBLE);
            }
        }));
        CheckBox pwdCheckBox = view.findViewById(R.id.cb_show_pwd);
        pwdCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            // Moves the cursor back to the end of the password after the input type changes.
            passwordInput.setSelection(passwordInput.getText().length());
        });
        loginButton.setOnClickListener(v -> {
            String phoneNum = phoneInput.getText().toString();
            String password = passwordInput.getText().toString();
            // Both fields must be non-empty; otherwise a toast is shown and login is not called.
            if (!TextUtils.isEmpty(phoneNum) && !TextUtils.isEmpty(password)) {
                ((SmsLoginActivity) activity).login(phoneNum, CryptoUtils.md5(password));
            } else {
                ToastUtil.showToast(activity, activity.getString(R.string.empty_phone_or_pwd), Toast.LENGTH_SHORT);
            }
        });
    }

    private void fillSavedAccount() {
        Bundle extras = getArguments();
        if (extras != null) {
            String phoneNum = extras.getString("phoneNumber");
            if (!TextUtils.isEmpty(phoneNum)) {
                phoneInput.setText(phoneNum);
                SmsLoginActivity loginActivity = (SmsLoginActivity) activity;
                UserInfo userInfo = loginActivity.loadSavedCredentials();
                // The stored password is used only if the saved phone equals the prefilled phone
                // and a password is stored.
                if (userInfo != null && TextUtils.equals(phoneNum, userInfo.getUserPhone())
                        && !TextUtils.isEmpty(userInfo.getPassword())) {
                    try {
                        String decryptString = CryptoUtils.decryptAes(userInfo.getPassword(), "YOUR_AES_KEY_16B");
                        // A null decryption result leaves the field empty. A thrown exception is
                        // printed and the field is left unset.
                        passwordInput.setText(decryptString == null ? "" : decryptString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
