package com.syrenor.base.util;

import java.util.Locale;

public class FormatUtils {

    /**
     * A byte count as short text in steps of 1024: "512B", "1.5KB", "20.0MB", "1.25GB".
     * Negative counts show as "0B".
     */
    public static String getSimpleSizeText(long size) {
        if (size < 1024) {
            return Math.max(size, 0) + "B";
        }
        if (size < 1024L * 1024) {
            return String.format(Locale.US, "%.1fKB", size / 1024f);
        }
        if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1fMB", size / (1024f * 1024));
        }
        return String.format(Locale.US, "%.2fGB", size / (1024f * 1024 * 1024));
    }
}
