/*
 * Lets the user edit the nickname. The field is filtered and limited, and the save button is
 * enabled only while the text is non-empty and differs from the stored nickname. Saving runs two
 * background steps: validateAndUpdateName loads a sensitive-word list and checks the name, then
 * updateNameOnServer sends it to the server. On code 0, the name is stored in AppConfig and in the
 * local user table before the screen returns RESULT_OK. On code 4, the screen finishes with 4 as
 * its result.
 */
package com.obbelix.pellemex.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.db.UserDao;
import com.obbelix.pellemex.model.UserInfo;
import com.obbelix.pellemex.thread.ThreadUtils;
import com.obbelix.pellemex.util.ApiClient;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.util.GsonUtils;
import com.obbelix.pellemex.util.StatusBarUtil;
import com.obbelix.pellemex.util.ToastUtil;
import com.obbelix.pellemex.callback.ValueCallback;
import com.obbelix.pellemex.filter.EditTextLimiter;
import com.obbelix.pellemex.filter.LetterChineseFilter;
import com.obbelix.pellemex.filter.SensitiveWordsFilter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：修改姓名
 */
public class EditNameActivity extends BaseActivity implements View.OnClickListener {

  private EditText nameEdit;
  /**
   * Created lazily on the first save, reused by later saves and destroyed in onDestroy.
   */
  private SensitiveWordsFilter nicknameChecker;
  private final String logTag = EditNameActivity.class.getSimpleName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    StatusBarUtil.setStatusBarColor(this, R.color.white);
    StatusBarUtil.setStatusBarDarkMode(this, true);
    setContentView(R.layout.activity_editname);
    applyWindowInsets();
    initViews();
  }

  private void initViews() {
    findViewById(R.id.common_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    final TextView title = findViewById(R.id.common_title);
    final TextView titleRight = findViewById(R.id.common_title_right);
    final ImageView clearImage = findViewById(R.id.editname_clear);
    nameEdit = findViewById(R.id.editname_edit);
    // The field is prefilled with the value from getNickname, and the save button is enabled only
    // when the text differs from it and is not empty.
    nameEdit.setText(AppConfig.getInstance().getNickname());
    nameEdit.setSelection(nameEdit.getText().length());
    title.setText(R.string.str_set_name);
    titleRight.setVisibility(View.VISIBLE);
    titleRight.setOnClickListener(this);
    clearImage.setOnClickListener(this);
    // setFilters replaces the field's whole filter array with a single LetterChineseFilter.
    nameEdit.setFilters(new InputFilter[] { new LetterChineseFilter() });
    new EditTextLimiter(12).attach(nameEdit);
    nameEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Example: with stored nickname "Amy", the text "Amy" or "" disables the button, while
        // "Amy2" enables it.
        if (s.length() > 0 && !s.toString().equals(AppConfig.getInstance().getNickname())) {
          titleRight.setEnabled(true);
          titleRight.setTextColor(getResources().getColor(R.color.blue_btn_bg));
        } else {
          titleRight.setEnabled(false);
          titleRight.setTextColor(getResources().getColor(R.color.gray_btn_bg));
        }
        if (s.length() > 0) {
          clearImage.setVisibility(View.VISIBLE);
        } else {
          // INVISIBLE rather than GONE, so the icon keeps its space and the layout does not shift.
          clearImage.setVisibility(View.INVISIBLE);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void afterTextChanged(Editable s) {}
    });
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.editname_clear:
        nameEdit.setText("");
        break;
      case R.id.common_title_right:
        final String nickname = nameEdit.getText().toString();
        // getText().toString() never returns null, so only the empty check matters here.
        if (nickname != null && !nickname.equals("")) {
          validateAndUpdateName(nickname);
        }
        break;
      default:
        break;
    }
  }

  /**
   * 第一步 ：本地检查昵称合法性
   * - 加载敏感词库
   * - 检查昵称是否包含敏感词
   */
  private void validateAndUpdateName(final String nickname) {
    // The keyword load and check run off the UI thread, so every UI step inside is posted with
    // runOnUiThread.
    ThreadUtils.execute(() -> {
      if (nicknameChecker == null) {
        nicknameChecker = new SensitiveWordsFilter();
      }
      nicknameChecker.loadKeywords(new ValueCallback<Boolean>() {
        @Override
        public void accept(Boolean loaded) {
          if (loaded) {
            // 检查敏感词
            if (nicknameChecker.containsSensitiveWord(nickname)) {
              runOnUiThread(
                  () -> ToastUtil.showToast(EditNameActivity.this, getString(R.string.remind_nickname_invalid), Toast.LENGTH_LONG));
            } else {
              // This step starts from the UI thread but moves its network call to a background
              // thread itself.
              runOnUiThread(() -> updateNameOnServer(nickname));
            }
          } else {
            runOnUiThread(()->ToastUtil.showToast(EditNameActivity.this,
                getString(R.string.down_sensi_failed),
                Toast.LENGTH_SHORT));
          }
        }
      });
    });
  }

  /**
   * 第二步：服务器修改昵称
   */
  private void updateNameOnServer(final String name) {
    ThreadUtils.execute(new Runnable() {
      @Override
      public void run() {
        try {
          String result = ApiClient.updateNickname(name);
          // AppConfig sees the raw response before any parsing, including a null or empty one.
          AppConfig.getInstance().handleServerResult(result);
          if (result != null && !result.equals("")) {
            JSONObject joMsg = new JSONObject(result);
            final int code = joMsg.getInt("code");
            switch (code) {
              case 0:
                AppConfig.getInstance().setNickname(name);
                UserDao dao = new UserDao(EditNameActivity.this);
                UserInfo userInfo = AppConfig.getInstance().getUserInfo();
                int type;
                // Maps the server index to the stored user type: 1 maps to 1, 2 maps to 3, and any
                // other value maps to 2.
                switch (AppConfig.getInstance().getServerIndex()) {
                case 1:
                type= 1;
                    break;
                case 2:
                    type = 3;
                    break;
                    default:
                    type = 2;
                    break;
                }
                dao.updateUser(type,GsonUtils.toJson(userInfo));
                setResult(RESULT_OK);
                finish();
                break;
              case 4:
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    // The server code, 4, becomes the result code the calling screen receives.
                    setResult(code);
                    finish();
                  }
                });
                break;
              default:
                Logger.verbose(logTag, "yttest parseErrCode:" + code);
                break;
            }
          } else {
            Logger.verbose("yttest", "updateUserName result:" + result);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  protected void applyWindowInsets() {
    // Only on API 23 and above: the first child of the content root gets fitsSystemWindows, so the
    // layout sits below the white status bar set in onCreate.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Get the content view and set fitsSystemWindows on its first child
      View contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
      if (contentView != null) {
        contentView.setFitsSystemWindows(true);
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (nicknameChecker != null) {
      // Released here because the checker exists only once a save has been tried.
      nicknameChecker.destroy();
      nicknameChecker = null;
    }
  }
}
