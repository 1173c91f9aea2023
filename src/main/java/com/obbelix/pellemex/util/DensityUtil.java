package com.obbelix.pellemex.util;

import android.content.res.Resources;

public class DensityUtil {

    /**
     * dp to px with the screen density, rounded to the nearest pixel.
     */
    public static int dpToPx(float dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // For example, 10dp at density 2.75 gives 27.5 + 0.5 = 28.0, which truncates to 28.
        return (int) (dp * density + 0.5f);
    }
}
