/*
 * Caps the text of an EditText at a weighted length in which each character from U+4E00 to U+9FA5
 * counts as 2 and every other code point counts as 1. attach installs a focus listener that places
 * the cursor. It also adds a TextWatcher that, after each edit, measures the weighted length and
 * cuts the text back to the longest prefix that fits.
 */
package com.obbelix.pellemex.filter;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditTextLimiter {
    private int maxLength;

    private EditTextLimiter() {
    }

    public EditTextLimiter(int maxLength) {
        this.maxLength = maxLength;
    }

    public void attach(EditText editText) {
        /**
         * 获取焦点时，将光标设置到去除首尾空白后的文本末尾
         */
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                String charStr = editText.getText().toString().trim();
                editText.setSelection(charStr.length());
            }
        });

        /**
         * 编辑时计算，中文按2个字符计数
         */
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                int textLength = countCodePoints(text);
                // The weighted length is the code point count plus one extra per Chinese
                // character: "ab中文" gives 4 + 2 = 6.
                if (textLength + getChineseLength(text) > getMaxLength()) {
                    int currentLength = getMaxLength();
                    int count = 0;
                    // Spends the budget one code point at a time and stops at the first one that
                    // takes it below zero; with max 5 and "ab中文" the budget goes 4, 3, 1, -1,
                    // keeping "ab中".
                    for (int i = 0; i < textLength; i++) {
                        int codePoint = text.codePointAt(text.offsetByCodePoints(0, i));
                        String charStr = codePointToString(codePoint);
                        if (isChineseChar(charStr)) {
                            currentLength = currentLength - 2;
                        } else {
                            currentLength--;
                        }
                        if (currentLength < 0) {
                            break;
                        }
                        // count is in UTF-16 units, so a surrogate-pair emoji adds 2 and
                        // subSequence never splits it.
                        count += Character.charCount(codePoint);
                    }
                    CharSequence newCharSequence = editable.subSequence(0, count);
                    // setText fires afterTextChanged again, but the shortened text is within the
                    // limit, so that second pass changes nothing.
                    editText.setText(newCharSequence);
                    editText.setSelection(editText.getText().length());
                }
            }
        });
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * 计算字符串长度 - codePoint码点
     * <p>
     * 每个码点统计为1，如：emoji 也统计为1
     */
    private int countCodePoints(String charSequence) {
        return charSequence.codePointCount(0, charSequence.length());
    }

    /**
     * codePoint码点转char字符串
     */
    private String codePointToString(int codePoint) {
        return String.valueOf(Character.toChars(codePoint));
    }

    /**
     * 判断是否为中文字符
     */
    private boolean isChineseChar(String text) {
        Pattern pattern = Pattern.compile("^[\u4E00-\u9FA5]$");
        Matcher matcher = pattern.matcher(text);
        return matcher.matches();
    }

    /**
     * 仅统计中文字符的长度
     */
    private int getChineseLength(String charSequence) {
        // Deletes every run of characters outside the range, leaving only the ones counted double:
        // "a中b文" becomes "中文", length 2.
        String hans = charSequence.replaceAll("[^\u4E00-\u9FA5]+", "");
        return countCodePoints(hans);
    }


}
