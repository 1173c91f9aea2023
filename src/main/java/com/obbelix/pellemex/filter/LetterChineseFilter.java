/*
 * Input filter that accepts an edit only when the whole inserted text consists of ASCII letters or
 * characters from U+4E00 to U+9FA5.
 */
package com.obbelix.pellemex.filter;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LetterChineseFilter implements InputFilter {
    private boolean matchesLetterOrChinese(String charText) {
        Pattern pattern = Pattern.compile("^[a-zA-Z\u4E00-\u9FA5]+$");
        Matcher matcher = pattern.matcher(charText);
        return matcher.matches();
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Returning null keeps the edit as typed; returning an empty string drops the whole
        // insertion, so pasting "ab1" inserts nothing.
        if(matchesLetterOrChinese(source.toString())) {
            return null;
        }
        return "";
    }
}
