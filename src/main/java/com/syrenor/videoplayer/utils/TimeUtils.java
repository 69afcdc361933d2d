/*
 * Formats a millisecond duration as MM:SS, or as HH:MM:SS when it reaches an hour, with every
 * field zero-padded to at least two digits.
 */
package com.syrenor.videoplayer.utils;

import java.text.DecimalFormat;

public class TimeUtils {
    private static int HOURS = 60 * 60;

    public static String transforSecond(int seconds){
        // The argument is in milliseconds. For example, 3725000 becomes 3725s, which splits into
        // 1h, 2min and 5s and gives "01:02:05".
        seconds = seconds / 1000;
        DecimalFormat decimalFormat = new DecimalFormat("00");
        StringBuilder stringBuilder = new StringBuilder();
        int h = seconds / HOURS;
        if (h > 0) {
            stringBuilder.append(decimalFormat.format(h) + ":");
        }
        seconds = seconds % HOURS;
        stringBuilder.append(decimalFormat.format(seconds / 60) + ":");
        seconds = seconds % 60;
        stringBuilder.append(decimalFormat.format(seconds));
        return stringBuilder.toString();
    }
}
