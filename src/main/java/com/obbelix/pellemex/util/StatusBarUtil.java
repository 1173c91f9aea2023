/*
 * Adjusts the status bar: its background color on Android 5.0 and later, and whether its icons
 * draw dark or light. setStatusBarDarkMode asks RomUtil for a ROM type and routes to one of three
 * handlers. Two of them reach vendor-specific window fields by reflection and return false on
 * failure; the third sets standard system UI visibility flags.
 */
package com.obbelix.pellemex.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtil {

    /**
     * color is a resource id resolved through getResources().getColor, not a color value.
     * Translucent status is cleared and system bar background drawing is enabled, because
     * setStatusBarColor has no visible effect otherwise. Below 5.0 nothing changes.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        // 5.0及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(color));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }
    }

    /**
     * 设置状态栏黑色字体图标，
     * 适配4.4以上版本MIUIV、Flyme和6.0以上版本其他Android
     * ROM类型 1:MIUI 2:Flyme 3:android6.0
     *
     * @param activity
     * @param darkmode true 深色 false 浅色
     */
    public static void setStatusBarDarkMode(Activity activity, boolean darkmode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return;
        // Types other than 1, 2 and 3 fall through to default and leave the status bar unchanged.
        int type = RomUtil.getRomType();
        switch (type) {
            case 1:
                setMiuiDarkMode(activity, darkmode);
                break;
            case 2:
                setMeizuDarkMode(activity, darkmode);
                break;
            case 3:
                setDefaultDarkMode(activity, darkmode);
                break;
            default:
                break;
        }
    }

    /**
     * 修改小米状态栏图标颜色
     *
     * @param activity
     * @param darkmode true 深色 false 浅色
     * @return 是否改变
     */
    public static boolean setMiuiDarkMode(Activity activity, boolean darkmode) {
        // Returns false only when the window is null or the reflective lookup or call fails.
        // Errors in the second try block are swallowed, and the method still returns true.
        boolean result = true;
        Window window = activity.getWindow();
        if (window != null) {
            Class clazzWindow = window.getClass();
            try {
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                // The flag is a static field read by reflection from a class that exists only on
                // that vendor's ROM. Elsewhere, Class.forName throws and the catch below returns
                // false.
                int darkModeFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams);
                Method extraFlagField = clazzWindow.getMethod("setExtraFlags", int.class, int.class);
                if (darkmode) {
                    // 状态栏字体变黑
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag);
                }
            } catch (Exception e) {
                return false;
            }
            try {
                // On 6.0 and later the standard light-status-bar flag is also set.
                // setSystemUiVisibility replaces the whole flag set, so any visibility flags set
                // earlier on the decor view are dropped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && RomUtil.isMiui()) {
                    if (darkmode) {
                        activity.getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    } else {
                        activity.getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    }
                }
            } catch (Exception e) {

            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * 修改魅族状态栏图标颜色
     *
     * @param activity
     * @param darkmode true 深色 false 浅色
     * @return 是否改变
     */
    private static boolean setMeizuDarkMode(Activity activity, boolean darkmode) {
        boolean result = false;
        if (activity != null) {
            try {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                // Both fields are looked up on the platform LayoutParams class. Where they do not
                // exist, getDeclaredField throws and the method returns false.
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // Changes one bit and keeps the rest: with meizuFlags 0b0100 and bit 0b0001, dark
                // gives 0b0101 and light gives 0b0100.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (darkmode) {
                    // 状态栏字体变黑
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // Changing the LayoutParams object alone does nothing; setAttributes hands it back
                // to the window so the change takes effect.
                activity.getWindow().setAttributes(lp);
                result = true;
            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 修改6.0状态栏图标颜色
     *
     * @param activity
     * @param darkmode true 深色 false 浅色
     */
    private static void setDefaultDarkMode(Activity activity, boolean darkmode) {
        // Uses the standard light-status-bar flag, which takes effect from Android 6.0. Like the
        // MIUI path, it replaces every visibility flag on the decor view.
        View view = activity.getWindow().getDecorView();
        if (darkmode) {
            // 状态栏字体变黑
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            view.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }
}
