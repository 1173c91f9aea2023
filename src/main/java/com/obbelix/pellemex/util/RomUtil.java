package com.obbelix.pellemex.util;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * ROM detection for StatusBarUtil. Types: 1 MIUI, 2 Flyme, 3 other Android 6.0 or later, 0 none of
 * these.
 */
public class RomUtil {

    public static int getRomType() {
        // The checks run in this order, so a MIUI device on Android 6.0 or later gives 1, never 3.
        // A Flyme device gives 2.
        if (isMiui()) {
            return 1;
        }
        if (isFlyme()) {
            return 2;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return 3;
        }
        return 0;
    }

    /**
     * MIUI sets the system property ro.miui.ui.version.name.
     */
    public static boolean isMiui() {
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    private static boolean isFlyme() {
        // Matches "flyme" anywhere in the display string, ignoring case.
        return Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme");
    }

    /**
     * Reads a property through the hidden android.os.SystemProperties; any failure gives null.
     */
    private static String getSystemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }
}
