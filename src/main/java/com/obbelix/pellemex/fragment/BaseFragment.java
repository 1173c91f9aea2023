/*
 * Base for the app's fragments: it keeps the host Activity cast from the attach context and tracks
 * a paused flag that is false after onCreate and onResume and true after onPause. Subclasses check
 * that flag before touching views from late callbacks, and toggleKeyboard brings up the soft
 * keyboard.
 */
package com.obbelix.pellemex.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Description: 基础的Fragment
 */
public abstract class BaseFragment extends Fragment {
    protected boolean paused;
    protected final String tag = getClass().getSimpleName();
    protected Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.paused = false;
    }

    protected void toggleKeyboard() {
        // Sets the window to keep the keyboard visible and pan rather than resize, then toggles
        // the input method, which shows it when hidden and hides it when shown.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);  //获取Activity窗口，显示Keyboard
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);//显示输入法
    }
}
