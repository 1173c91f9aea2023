/*
 * Makes the user set a new nickname before going on. The field starts with the stored nickname, is
 * filtered by LetterChineseFilter and has EditTextLimiter(12) attached to it. A text watcher
 * enables the commit button only while the text is non-empty and differs from the stored name.
 * Commit sends the name on a worker thread through ApiClient. On code 0 the name is saved to
 * AppConfig and the user record in UserDao, then MainActivity opens; code 4 shows a token-expired
 * toast and closes the screen; any other code shows an invalid-name toast.
 */
package com.obbelix.pellemex.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.db.UserDao;
import com.obbelix.pellemex.model.UserInfo;
import com.obbelix.pellemex.util.ApiClient;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.util.GsonUtils;
import com.obbelix.pellemex.util.StatusBarUtil;
import com.obbelix.pellemex.util.ToastUtil;
import com.obbelix.pellemex.filter.EditTextLimiter;
import com.obbelix.pellemex.filter.LetterChineseFilter;
import com.obbelix.pellemex.thread.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 强制编辑昵称
 */

public class ForceEditNameActivity extends BaseActivity {

    private final String TAG = ForceEditNameActivity.class.getSimpleName();
    private EditText editName;
    private Button commitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setStatusBarColor(this, R.color.white);
        StatusBarUtil.setStatusBarDarkMode(this, true);
        setContentView(R.layout.activity_forceeditname);
        adjustContentFit();
        initViews();
    }

    private void initViews() {
        commitButton = findViewById(R.id.edit_commit_btn);
        editName = findViewById(R.id.editname_edit);
        // The field is pre-filled with the value from getNickname, and that same value also
        // counts as "unchanged" in the watcher below.
        editName.setText(AppConfig.getInstance().getNickname());
        editName.setSelection(editName.getText().length());
        // setFilters replaces the field's whole filter array rather than adding to it.
        editName.setFilters(new InputFilter[]{new LetterChineseFilter()});
        new EditTextLimiter(12).attach(editName);
        // The watcher is added after setText, so it does not run for the pre-filled name; until
        // the user edits, the button keeps whatever enabled state the layout gives it.
        editName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputed on every edit. For example, with a stored name of "Ann", typing
                // "Anna" enables the button, while deleting back to "Ann" or to an empty field
                // disables it.
                boolean enable = s.length() > 0 && !s.toString().equals(AppConfig.getInstance().getNickname());
                commitButton.setEnabled(enable);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = editName.getText().toString();
                updateNickname(name);
            }
        });
        findViewById(R.id.editname_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing fires the watcher with an empty string, which disables commit.
                editName.setText("");
            }
        });
    }

    /**
     * Runs the request off the UI thread, and each UI step after the response is posted back with
     * runOnUiThread.
     */
    private void updateNickname(final String nickname) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String json = ApiClient.updateNickname(nickname);
                    // handleServerResult receives the raw response, even a null or empty one,
                    // before this method parses it.
                    AppConfig.getInstance().handleServerResult(json);
                    if (json != null && !json.equals("")) {
                        // getInt throws JSONException when "code" is missing or is not a number;
                        // the catch below only prints the trace, so the user gets no message.
                        int code = new JSONObject(json).getInt("code");
                        if (code == 0) {
                            AppConfig.getInstance().setNickname(nickname);
                            UserDao userDao = new UserDao(ForceEditNameActivity.this);
                            UserInfo userInfo = AppConfig.getInstance().getUserInfo();
                            // Maps the server index to the type the user record is stored under:
                            // index 1 gives type 1, index 2 gives type 3, and any other index
                            // gives type 2.
                            int type;
                            switch (AppConfig.getInstance().getServerIndex()) {
                                case 1:
                                    type = 1;
                                    break;
                                case 2:
                                    type = 3;
                                    break;
                                default:
                                    type = 2;
                            }
                            // The current UserInfo from AppConfig, which already reflects the new
                            // nickname's save above, is serialized with Gson and written under
                            // that type.
                            userDao.updateUser(type, GsonUtils.toJson(userInfo));

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(ForceEditNameActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    // Finishing after starting MainActivity removes this screen,
                                    // so back does not return to it.
                                    finish();
                                }
                            });
                        } else if (code == 4) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showToastRes(ForceEditNameActivity.this, R.string.str_token_expired, Toast.LENGTH_SHORT);
                                    finish();
                                }
                            });
                        } else {
                            runOnUiThread(() -> ToastUtil.showToast(ForceEditNameActivity.this,
                                    getString(R.string.remind_nickname_invalid), Toast.LENGTH_LONG));
                            Logger.verbose(TAG, "yttest parseErrCode:" + code);
                        }
                    } else {
                        // A null or empty response is only logged, and the screen stays as it is.
                        Logger.verbose("yttest", "updateUserName result:" + json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same fit-system-windows step as FgtActivity's; onCreate calls it after setContentView so the
     * content frame already has its child.
     */
    protected void adjustContentFit() {
        if (Build.VERSION.SDK_INT >= 23) {
            View rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            if (rootView != null) {
                rootView.setFitsSystemWindows(true);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
