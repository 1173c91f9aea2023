/*
 * Formats times as short Chinese month-day dates, 24-hour clock times, and second counts as
 * clock-style durations. The two SimpleDateFormat instances are shared static objects that use the
 * default locale and time zone.
 */
package com.obbelix.pellemex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public static String today() {
        return dateFormat.format(new Date(System.currentTimeMillis()));
    }

    public static String formatDate(long millisecond) {
        return dateFormat.format(new Date(millisecond));
    }

    public static String formatTime(long millisecond) {
        return timeFormat.format(new Date(millisecond));
    }

    /**
     * Takes seconds. Example: 3725 gives hour 1, remainder 125, min 2, sec 5, so "01:02:05"; 65
     * has hour 0 and gives "01:05".
     */
    public static String formatDuration(long duration) {
        String hour0;
        String min0;
        String sec0;
        int hour = (int) (duration / 3600);
        long dur = duration - hour * 3600;
        int min = (int) (dur / 60);
        int sec = (int) (dur - min * 60);

        hour0 = "" + hour;
        if (hour0.length() < 2) {
            hour0 = "0" + hour;
        }

        min0 = "" + min;
        if (min0.length() < 2) {
            min0 = "0" + min;
        }

        sec0 = "" + sec;
        if (sec0.length() < 2) {
            sec0 = "0" + sec;
        }

        // Hours are omitted only when zero; 100 or more hours print all their digits.
        if (hour == 0) {
            return min0 + ":" + sec0;
        } else {
            return hour0 + ":" + min0 + ":" + sec0;
        }
    }

    /**
     * Same split as formatDuration, but the hour field always appears, e.g. 65 gives "00:01:05".
     */
    public static String formatDurationPadded(long duration) {
        String hour0;
        String min0;
        String sec0;
        int hour = (int) (duration / 3600);
        long dur = duration - hour * 3600;
        int min = (int) (dur / 60);
        int sec = (int) (dur - min * 60);

        hour0 = "" + hour;
        if (hour0.length() < 2) {
            hour0 = "0" + hour;
        }

        min0 = "" + min;
        if (min0.length() < 2) {
            min0 = "0" + min;
        }

        sec0 = "" + sec;
        if (sec0.length() < 2) {
            sec0 = "0" + sec;
        }
        return hour0 + ":" + min0 + ":" + sec0;
    }
}
