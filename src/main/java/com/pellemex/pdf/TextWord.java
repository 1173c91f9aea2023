/*
 * A rectangle that grows to cover each appended character while its text gathers the characters in
 * order.
 */
package com.pellemex.pdf;

import android.graphics.RectF;

public class TextWord extends RectF {
    public String text = new String();

    public void append(TextChar tc) {
        super.union(tc);
        text = text.concat(new String(new char[]{tc.c}));
    }
}
