package com.google.android.exoplayer3.composite;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StringUtils {
    /** The exception with its stack trace, as text for the log. */
    public static String exception2String(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private StringUtils() {
    }
}
