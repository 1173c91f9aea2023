/*
 * Tests whether a touch point lies inside a visible view, using either screen coordinates or
 * coordinates relative to the view's window.
 */
package com.obbelix.pellemex.util;

import android.view.View;

public class ViewHitUtil {
    /**
     * 返回触摸点位置的是否在View的范围内（绝对地址）
     *
     * @param x 手指的当前x坐标值
     * @param y 手指的当前y坐标值
     */
    public static boolean isTouchInScreen(View v, float x, float y) {
        int[] l = new int[2];
        v.getLocationOnScreen(l); // 获取组件当前位置
        // Edges count as inside: for a view at (100, 200) that is 50 wide, x 150 hits but 151 does
        // not. Invisible or gone views never hit.
        return (v.getVisibility() == View.VISIBLE && x >= l[0] && x <= (l[0] + v.getWidth()) &&
                y >= l[1] && y <= (l[1] + v.getHeight())) ? true : false;
    }

    /**
     * 返回触摸点位置的是否在View的范围内（当前窗口的相对地址）
     *
     * @param x 手指的当前x坐标值
     * @param y 手指的当前y坐标值
     */
    public static boolean isTouchInWindow(View v, float x, float y) {
        int[] l = new int[2];
        v.getLocationInWindow(l); // 获取组件当前位置
        // Uses the measured size rather than getWidth and getHeight; the two differ when a parent
        // lays the view out at a size other than the measured one.
        return (v.getVisibility() == View.VISIBLE && x >= l[0] && x <= (l[0] + v.getMeasuredWidth()) &&
                y >= l[1] && y <= (l[1] + v.getMeasuredHeight())) ? true : false;
    }

}
