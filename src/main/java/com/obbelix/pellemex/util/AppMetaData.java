/*
 * Reads a named value from this app's manifest meta-data and returns it as a string; getChannel
 * always uses the APP_CHANNEL key.
 */
package com.obbelix.pellemex.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * App中AndroidManifest.xml中的值获取类
 *
 */
public class AppMetaData {

    /**
     * 取出AndroidManifest.xml中的channel信息
     *
     * @param context 应用程序的Context对象
     */
    public static String getChannel(Context context) {
        return getMetaData(context, "APP_CHANNEL");
    }

    public static String getMetaData(Context context, String name) {
        Object value = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A missing key yields null here, which String.valueOf turns into the text "null". An
            // exception, such as one from an absent meta-data bundle, leaves value at its initial
            // empty string.
            value = applicationInfo.metaData.get(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.valueOf(value);
    }

}
