/*
 * A digits-only input for a 4-digit SMS code. A LengthFilter stops the text at 4 characters, and a
 * SimpleTextWatcher calls the listener whenever the text is exactly 4 long.
 */
package com.obbelix.pellemex.view.smscode;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import com.obbelix.pellemex.util.SimpleTextWatcher;

/**
 * 短信验证码输入框：最多 4 位数字，输满 4 位时回调 OnInputCompleteListener。
 */
public class SmsCodeEditText extends EditText {
    /**
     * This one value sets both the filter limit and the completion check, so both change together.
     */
    private static final int CODE_LENGTH = 4;

    private OnInputCompleteListener inputCompleteListener;

    public SmsCodeEditText(Context context) {
        this(context, null);
    }

    public SmsCodeEditText(Context context, AttributeSet attrs) {
        // The two shorter constructors pass on the platform EditText style, so this view looks
        // like a normal text field.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public SmsCodeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // setFilters replaces any filters set from XML with this single length limit.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        addTextChangedListener(new SimpleTextWatcher(text -> {
            // The check is for equality, so deleting to 3 digits and typing a fourth calls the
            // listener again. It reads the field at call time, so a listener set later still gets
            // the event, and a null listener is skipped.
            if (text.length() == CODE_LENGTH && inputCompleteListener != null) {
                inputCompleteListener.onInputComplete(SmsCodeEditText.this, text);
            }
        }));
    }

    public void setInputCompleteListener(OnInputCompleteListener listener) {
        this.inputCompleteListener = listener;
    }

    /**
     * 当前输入的验证码，未输入时为空串。
     */
    public String getContent() {
        return getText() == null ? "" : getText().toString();
    }

    public interface OnInputCompleteListener {
        void onInputComplete(SmsCodeEditText editText, String code);
    }
}
