/*
 * Signs a user in with phone and password, either automatically from a stored account record or
 * from the form. onCreate skips straight to MainActivity when a CourseSession exists. Otherwise it
 * reads the saved server choice and, if the auto-login flag is set, replays the stored credentials
 * without showing the layout. login runs the request on a worker thread, saves the account
 * encrypted under a server-specific key and opens the next screen. onLoginFailed re-enables login
 * and, on the automatic path, builds the form late. The auto_login_qa flag in YKApplication
 * carries the auto-login decision between launches.
 */
package com.obbelix.pellemex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.CourseSession;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.YKApplication;
import com.obbelix.pellemex.db.UserDao;
import com.obbelix.pellemex.model.UserInfo;
import com.obbelix.pellemex.thread.ThreadUtils;
import com.obbelix.pellemex.util.ApiClient;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.util.CryptoUtils;
import com.obbelix.pellemex.util.DialogUtils;
import com.obbelix.pellemex.util.GsonUtils;
import com.obbelix.pellemex.util.StatusBarUtil;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginActivity extends Activity {
  private ProgressDialog progressDialog;
  private EditText passwordInput;
  private EditText phoneInput;
  private Button loginButton;

  private RadioGroup serverGroup;
  /**
   * Chosen server index, 0 or 2. It is stored as server_id after a successful login and handed to
   * AppConfig at the start of each request.
   */
  private int serverId = 0;//服务器默认内网测试环境
  /**
   * Key of the account record in accountStore, derived from serverId in onCreate only: 0 gives 2,
   * 2 gives 3, and any other value keeps 2. The radio group changes serverId but not this value.
   */
  private int serverType = 2;
  private Handler handler;
  /**
   * The worker sets this false at the start of login and onLoginFailed sets it back to true, so
   * loginFun ignores taps while a request is running.
   */
  private boolean loginEnabled = true;
  /**
   * Mirrors the password field's focus, because the TextWatcher has no focus state yet must decide
   * whether the clear icon shows.
   */
  private boolean passwordFocused = false;

  private UserDao accountStore = new UserDao(this);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // An existing course session means the user is already signed in, so the login screen is
    // skipped.
    if (null != CourseSession.getInstance()) {
      startActivity(new Intent(this, MainActivity.class));
      finish();
    } else {
      StatusBarUtil.setStatusBarColor(this, R.color.white);
      StatusBarUtil.setStatusBarDarkMode(this, true);
      boolean autoLogin = YKApplication.getInstance().getBoolean("auto_login_qa", false);

      serverId = YKApplication.getInstance().getInt("server_id", serverId);
      progressDialog = new ProgressDialog(this);
      handler = new Handler();

      switch (serverId) {

        case 0:
          serverType = 2;
          break;
        case 2:
          serverType = 3;
          break;
      }
      // Auto-login does not inflate the layout; the views are built only if the stored record is
      // missing or the login fails.
      if (autoLogin) {
        String userInfoStr = accountStore.getUserValue(serverType);
        if (userInfoStr == null) {
          Logger.verbose("LoginActivity", "autoLogin json is null");
          initViews();
          restoreSavedAccount();
          return;
        }

        UserInfo info = GsonUtils.gson.fromJson(userInfoStr, UserInfo.class);
        String pwd = info.getPassword();

        // Empty or null passwords are passed on as they are, and if decryption throws, the
        // still-encrypted text is sent unchanged.
        if (pwd != null && !pwd.equals("")) {
          try {
            pwd = CryptoUtils.decryptAes(pwd, "YOUR_16_BYTE_KEY");
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        try {
          login(info.getUserPhone(), pwd, true);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        initViews();
        restoreSavedAccount();
        applyFitsSystemWindows();
      }
    }
  }

  private void initViews() {
    setContentView(R.layout.activity_login);
    final ImageView clearImageView = findViewById(R.id.login_pwd_clear);
    final CheckBox checkType = findViewById(R.id.login_pwd_type);
    phoneInput = findViewById(R.id.login_userphone);
    passwordInput = findViewById(R.id.login_pwd);
    loginButton = findViewById(R.id.login_btn);
    serverGroup = findViewById(R.id.login_select_server);
    phoneInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The login button is enabled only when both phone and password are non-empty; each
        // watcher checks its own text plus the other field.
        if (s.length() > 0 && passwordInput.getText().length() != 0) {
          loginButton.setEnabled(true);
        } else {
          loginButton.setEnabled(false);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    passwordInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 0 && phoneInput.getText().length() != 0) {
          loginButton.setEnabled(true);
        } else {
          loginButton.setEnabled(false);
        }
        // The clear icon shows only while the field has focus and holds text.
        if (s.length() > 0 && passwordFocused) {
          clearImageView.setVisibility(View.VISIBLE);
        } else {
          clearImageView.setVisibility(View.INVISIBLE);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        passwordFocused = hasFocus;
        if (hasFocus && passwordInput.getText().length() > 0) {
          clearImageView.setVisibility(View.VISIBLE);
        } else {
          clearImageView.setVisibility(View.INVISIBLE);
        }
      }
    });
    serverGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
          case R.id.login_lan:
            serverId = 0;//内网测试环境
            break;
          case R.id.login_rd:
            serverId = 2;//研发环境
            break;
        }
      }
    });
    clearImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        passwordInput.setText("");
      }
    });
    checkType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          //显示密码
          passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        } else {
          //隐藏密码
          passwordInput.setInputType(InputType.TYPE_CLASS_TEXT |
              InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Keeps the cursor at the end of the text after the input type is switched.
        passwordInput.setSelection(passwordInput.getText().length());//光标移到末尾
      }

    });
    // Taps on this view feed onBackdoorTap; seven quick taps leave for SMS login.
    findViewById(R.id.login_backdoor).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackdoorTap();
      }
    });
  }

  /**
   * Fills the form from the record stored under serverType and also makes that record the current
   * AppConfig user. A password that fails to decrypt leaves the password field empty while the
   * phone is still filled.
   */
  private void restoreSavedAccount() {
    String userInfoStr = accountStore.getUserValue(serverType);
    String userPhone = null;
    String pwd = null;
    if (userInfoStr != null) {
      UserInfo userInfo = GsonUtils.gson.fromJson(userInfoStr, UserInfo.class);
      AppConfig.getInstance().setUserInfo(userInfo);
      userPhone = userInfo.getUserPhone();
      pwd = userInfo.getPassword();
    }
    if (userPhone != null && !userPhone.equals("")) {
      phoneInput.setText(userPhone);
    }
    if (pwd != null && !pwd.equals("")) {
      try {
        pwd = CryptoUtils.decryptAes(pwd, "YOUR_16_BYTE_KEY");
        passwordInput.setText(pwd);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    phoneInput.setSelection(phoneInput.getText().length());
    passwordInput.setSelection(passwordInput.getText().length());
  }

  /**
   * Sends the typed phone and password, and does nothing while a request is in flight.
   */
  public void loginFun(View v) {
    if (loginEnabled) {
      login(phoneInput.getText().toString(), passwordInput.getText().toString(), false);
    }
  }

  /**
   * Shows the progress dialog on the calling thread, then does the network call, storage and
   * navigation on a ThreadUtils worker. isOnCreate marks the automatic path, so a failure there
   * can still build the form.
   */
  private void login(final String phone, final String password, final boolean isOnCreate) {
    DialogUtils.toggleDialog(progressDialog, true, getString(R.string.str_logining));
    ThreadUtils.execute(new Runnable() {
      @Override
      public void run() {
        loginEnabled = false;
        try {
          AppConfig.getInstance().setServerIndex(serverId);
          final String result =
              ApiClient.loginWithHashedPassword(phone, password);
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // The dialog is hidden before the result is examined, so success and failure paths
              // both start with it gone.
              DialogUtils.toggleDialog(progressDialog, false, getString(R.string.str_logining));
            }
          });
          AppConfig.getInstance().handleServerResult(result);
          if (result != null && !result.equals("")) {
            JSONObject jsonObj = new JSONObject(result);
            int code = jsonObj.getInt("code");
            // Any non-zero code clears the auto-login flag so the next launch shows the form.
            if (code != 0) {
              YKApplication.getInstance().putBoolean("auto_login_qa", false);
            }
            if (code == 0) {
              String name = jsonObj.getString("nick_name");
              // A missing nickname falls back to the phone number, which then goes through the
              // name check below.
              if (name == null || name.equals("")) {
                name = phone;
              }
              String uid = jsonObj.getInt("uid") + "";
              String token = jsonObj.getString("token");
              String pic = jsonObj.getString("photo_url");
              YKApplication.getInstance().putInt("server_id", serverId);
              YKApplication.getInstance().putBoolean("auto_login_qa", true);
              // The password is stored AES-encrypted. The record is inserted the first time for
              // this serverType and updated on later logins.
              UserInfo userInfo = new UserInfo(token, uid, name, phone, pic, CryptoUtils.encryptAes(password, "YOUR_16_BYTE_KEY"));
              if (accountStore.getUserValue(serverType) == null) {
                accountStore.insertUser(serverType, GsonUtils.toJson(userInfo));
              } else {
                accountStore.updateUser(serverType, GsonUtils.toJson(userInfo));
              }
              AppConfig.getInstance().setUserInfo(userInfo);
              final Intent intent;
              // Only names made entirely of Latin letters or CJK ideographs (U+4E00 to U+9FA5) go
              // to MainActivity. For example, "user1" contains a digit, so it opens
              // ForceEditNameActivity.
              Pattern pattern = Pattern.compile("^[a-zA-Z\u4e00-\u9fa5]+$");
              Matcher matcher = pattern.matcher(userInfo.getUserName());
              if (matcher.matches()) {
                intent = new Intent(LoginActivity.this, MainActivity.class);
              } else {
                intent = new Intent(LoginActivity.this, ForceEditNameActivity.class);
              }

              finish();
              startActivity(intent);
            } else {
              AppConfig.getInstance().clearUserInfo();
              Logger.verbose("yttest", "loginFun code:" + code);
              onLoginFailed(isOnCreate);
            }
          } else {
            onLoginFailed(isOnCreate);
          }
        } catch (IOException e) {
          onLoginFailed(isOnCreate);
          e.printStackTrace();

        } catch (Exception e) {
          onLoginFailed(isOnCreate);
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Called on the worker thread, so the view work is posted to the UI thread. On the auto-login
   * path the layout was never set, so initViews and restoreSavedAccount build and fill it now.
   */
  private void onLoginFailed(final boolean isOnCreate) {
    loginEnabled = true;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        DialogUtils.toggleDialog(progressDialog, false, getString(R.string.str_logining));
        if (isOnCreate) {
          initViews();
          restoreSavedAccount();
        }
      }
    });
  }

  private int backdoorTapCount = 0;

  /**
   * Each tap below seven cancels the pending reset and schedules a new one 200 ms later, so seven
   * taps each within 200 ms of the last are needed. For example, a 300 ms pause after the fourth
   * tap lets the reset run and the count starts again from 0. On the seventh tap, auto-login and
   * stored user info are cleared and SMS login opens.
   */
  private void onBackdoorTap() {
    if (backdoorTapCount >= 0) {
      backdoorTapCount++;
      if (backdoorTapCount >= 7) {
        YKApplication.getInstance().putBoolean("auto_login_qa", false);
        AppConfig.getInstance().clearUserInfo();
        backdoorTapCount = 0;
        startActivity(new Intent(this, SmsLoginActivity.class));
        finish();
      } else {
        handler.removeCallbacks(backdoorResetTask);
        handler.postDelayed(backdoorResetTask, 200);
      }
    }
  }

  /**
   * Zeroes the tap count when no further tap arrives within the delay.
   */
  private Runnable backdoorResetTask = new Runnable() {
    @Override
    public void run() {
      if (backdoorTapCount > 0) {
        backdoorTapCount = 0;
      }
    }
  };

  /**
   * On API 23 and above, marks the inflated root view to fit system windows so the content is
   * padded clear of the status bar. It must run after setContentView and does nothing if no child
   * exists.
   */
  protected void applyFitsSystemWindows() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      ViewGroup contentFrameLayout = findViewById(android.R.id.content);
      View parentView = contentFrameLayout.getChildAt(0);
      if (parentView != null) {
        parentView.setFitsSystemWindows(true);
      }
    }
  }

  @Override
  protected void onDestroy() {
    // Dismissing here keeps the dialog from outliving the activity's window.
    if (null != progressDialog) {
      DialogUtils.dismissDialog(progressDialog);
    }
    super.onDestroy();
  }

}
