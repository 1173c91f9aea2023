package com.obbelix.pellemex.util;

import android.text.Editable;
import android.text.TextWatcher;

import com.obbelix.pellemex.callback.ValueCallback;

/**
 * TextWatcher that hands the new text, as a String, to one callback after every change.
 */
public class SimpleTextWatcher implements TextWatcher {
    private final ValueCallback<String> callback;

    /**
     * The callback is used without a null check, so it must not be null.
     */
    public SimpleTextWatcher(ValueCallback<String> callback) {
        this.callback = callback;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // This runs on every edit, including setText from code. A callback that sets the text
        // again re-enters here.
        callback.accept(s.toString());
    }
}
