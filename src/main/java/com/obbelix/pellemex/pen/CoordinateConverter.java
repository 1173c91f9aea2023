/*
 * Scales between a fixed pen coordinate space of 19200 by 10800 and screen pixels: the toView
 * methods go from pen units to pixels and the toStd methods go back.
 */
package com.obbelix.pellemex.pen;

/**
 * 坐标转换。
 * <p>
 * 根据屏幕分辨率与笔传过来的点的坐标，转换为实际屏幕上要显示的点。
 */
public class CoordinateConverter {

    public static int toViewX(int screenWidth, int penX) {
        // Widening to long before the multiply keeps the product exact. For example, width 1920
        // and penX 9600 give 1920*9600/19200 = 960.
        return (int) ((long) screenWidth * penX / 19200L);
    }

    public static int toViewY(int screenHeight, long penY) {
        return (int) (screenHeight * penY / 10800L);
    }

    public static float widthScale(int screenWidth) {
        return (float) screenWidth / 19200.0F;
    }

    public static int toStdX(int screenWidth, int penX) {
        // penX*19200 is computed in int before widening, so the result is exact only while that
        // product fits in an int. For example, width 1920 and penX 960 give 9600.
        return (int) ((long) (penX * 19200) / screenWidth);
    }

    /**
     * Same as toStdX, with the 10800 vertical range. A screenHeight of zero throws.
     */
    public static int toStdY(int screenHeight, int penY) {
        return (int) ((long) (penY * 10800) / screenHeight);
    }
}
