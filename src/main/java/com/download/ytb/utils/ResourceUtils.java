package com.download.ytb.utils;

import com.download.ytb.start.YtbApplication;

public class ResourceUtils {

    /**
     * The string resource resId in the app's current language.
     */
    public static String readStrResToStr(int resId) {
        return YtbApplication.getContext().getString(resId);
    }
}
