/*
 * Renders a drawable resource, or any Drawable, into a new Bitmap of a chosen size, falling back
 * to the drawable's intrinsic size; getBitmapFromResource checks the type and then hands off to
 * drawableToBitmap.
 */
package com.obbelix.pellemex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class BitmapUtils {

    /**
     * Only vector (API 21+), VectorDrawableCompat and bitmap drawables are accepted; any other
     * type throws IllegalArgumentException.
     */
    public static Bitmap getBitmapFromResource(Context context, int resourceId, int width, int height) {
        // A null drawable fails every instanceof test and so also ends in the
        // IllegalArgumentException.
        Drawable drawable = ContextCompat.getDrawable(context, resourceId);
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && drawable instanceof VectorDrawable) || drawable instanceof android.support.graphics.drawable.VectorDrawableCompat ||
                drawable instanceof BitmapDrawable) {
            return drawableToBitmap(drawable, width, height);
        } else {
            throw new IllegalArgumentException("unsupported drawable type");
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        // A size of 0 or less selects the intrinsic size, so (0, 48) on a 24x24 drawable gives
        // 24x48; a drawable with no intrinsic size reports -1, which Bitmap.createBitmap rejects.
        int intrinsicHeight = height > 0 ? height : drawable.getIntrinsicHeight();
        int intrinsicWidth = width > 0 ? width : drawable.getIntrinsicWidth();
        Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight,
                drawable.getOpacity() != -1 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw so the drawable fills the whole bitmap.
        drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
        drawable.draw(canvas);
        return bitmap;
    }
}
