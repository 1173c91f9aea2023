/*
 * Subclass of PdfPageView that adds no behaviour and passes its arguments straight to the parent
 * constructor.
 */
package com.pellemex.pdf;

import android.content.Context;

import com.obbelix.pellemex.model.CoursewareMessage;

public class Pdf2PageView extends PdfPageView {
    public Pdf2PageView(Context context, CoursewareMessage pageMessage) {
        super(context, pageMessage);
    }
}
