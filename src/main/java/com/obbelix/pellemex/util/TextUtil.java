/*
 * Two string helpers: one renders a throwable's full stack trace as text, and the other drops
 * trailing zeros from a float's decimal form.
 */
package com.obbelix.pellemex.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class TextUtil {
    /**
     * 取得异常堆栈信息
     */
    public static String getStackTraceString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        // Closing flushes the PrintWriter into the StringWriter before its text is read.
        pw.close();
        return sw.toString();
    }

    /**
     * 去掉小数后无效0的浮点数字符串表示:
     * 0:"0"
     * 3、3.0：“3”
     * 3.10:"3.1"
     */
    public static String formatFloat(float flt) {
        String str = String.valueOf(flt);
        // Only text containing a dot is trimmed, so zeros before the decimal point are never
        // removed, and text such as "NaN" is returned unchanged.
        if (str.indexOf(".") > 0) {
            str = str.replaceAll("0+?$", "");//去掉多余的0
            str = str.replaceAll("[.]$", "");//如最后一位是.则去掉
        }
        return str;
    }
}
