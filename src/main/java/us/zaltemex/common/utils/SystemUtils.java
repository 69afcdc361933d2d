package us.zaltemex.common.utils;

import java.util.TimeZone;
import java.util.UUID;

public class SystemUtils {

    /** A new random id each call (the session id, generated file names). */
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /** The id of the device's time zone, e.g. "Asia/Kolkata". */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }
}
