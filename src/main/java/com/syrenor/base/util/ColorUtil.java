package com.syrenor.base.util;

/**
 * The browser's theme colours; index 0 is the day theme, the one in use.
 * G1 main text, G3 secondary text, G5 highlighted text, G6 page background, G10 divider lines,
 * G13 highlight marks.
 */
public class ColorUtil {
    public static final int[] G1 = {0xFF222222};
    public static final int[] G3 = {0xFF888888};
    public static final int[] G5 = {0xFF2F80ED};
    public static final int[] G6 = {0xFFFFFFFF};
    public static final int[] G10 = {0xFFE8E8E8};
    public static final int[] G13 = {0xFFF5533D};
}
