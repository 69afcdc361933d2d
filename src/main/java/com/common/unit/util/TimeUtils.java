/*
 * Formats the current moment as an ISO-8601-style UTC timestamp string.
 */
package com.common.unit.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

    /**
     * The current time in UTC, e.g. "2024-05-01T08:30:00Z".
     */
    public static String parseTimeStandardZone() {
        // Locale.US keeps the digits ASCII on any device; the Z is only a literal, so the zone has
        // to be set to UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
