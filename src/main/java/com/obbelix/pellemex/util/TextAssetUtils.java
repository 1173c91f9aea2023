/*
 * Lists asset directory entries and turns chat text into simple HTML, replacing emoji tags with
 * images and newlines with line breaks.
 */
package com.obbelix.pellemex.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextAssetUtils {

    /**
     * @param fileDir 文件目录
     * @return 文件列表
     */
    public static String[] listAssets(Context context, String fileDir) {
        AssetManager am = context.getAssets();
        String[] list = null;
        try {
            list = am.list(fileDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the AssetManager throws, so callers must handle a null array.
        return list;
    }

    /**
     * Example: "hi[:12:]" becomes "hi<img src=\"12.png\"/>".
     */
    public static String replaceEmojiTags(String content) {
        Pattern p = Pattern.compile("\\[:(\\d+):\\]");
        Matcher m = p.matcher(content);
        // The matcher walks the original text while each pass replaces the first remaining tag, so
        // the nth match lines up with the nth tag.
        while (m.find()) {
            content = content.replaceFirst("\\[:(\\d+):\\]", "<img src=\"" + m.group(1) + ".png\"/>");// 替换匹配的第一个
        }
        return content;
    }

    /**
     * Each "\n" becomes "<br>", e.g. "a\nb" gives "a<br>b".
     */
    public static String replaceNewlines(String content) {
        Pattern p = Pattern.compile("\\n");
        Matcher m = p.matcher(content);
        while (m.find()) {
            content = content.replaceFirst("\\n", "<br>");// 替换匹配的第一个
        }
        return content;
    }

}
