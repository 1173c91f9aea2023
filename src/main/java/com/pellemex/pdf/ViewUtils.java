package com.pellemex.pdf;

import android.view.View;

/**
 * Helpers shared by the page views.
 */
public class ViewUtils {
    /**
     * Called once per child by PageFlipper.forEachChild.
     */
    public abstract static class ViewVisitor {
        /**
         * Package-private, so only classes in com.pellemex.pdf can implement it.
         */
        abstract void visit(View view);
    }
}
