package com.pellemex.pdf;

import android.content.Context;

import com.obbelix.pellemex.model.CoursewareMessage;

/**
 * Adds nothing; behaves exactly as PdfPageView.
 */
public class DefaultPdfView extends PdfPageView {
    public DefaultPdfView(Context context, CoursewareMessage pageMessage) {
        super(context, pageMessage);
    }
}
