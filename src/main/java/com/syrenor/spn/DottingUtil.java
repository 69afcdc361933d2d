package com.syrenor.spn;

import android.content.Context;

import com.common.unit.FlurryUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Browser analytics: each event goes to FlurryUtil with its action, page, item and extra as
 * parameters (the ones given).
 */
public final class DottingUtil {
    private DottingUtil() {
    }

    public static void onEvent(Context context, String event) {
        FlurryUtil.logEvent(event);
    }

    public static void onEvent(Context context, String event, Map<String, String> params) {
        FlurryUtil.logEvent(event, params);
    }

    public static void onEvent(Context context, String event, String action, String page) {
        log(event, action, page, null, null);
    }

    public static void onEvent(Context context, String event, String action, String page, String item) {
        log(event, action, page, item, null);
    }

    public static void onEvent(Context context, String event, String action, String page, String item, String extra) {
        log(event, action, page, item, extra);
    }

    public static void onEvent(String event, String action, String item, String extra) {
        log(event, action, null, item, extra);
    }

    private static void log(String event, String action, String page, String item, String extra) {
        Map<String, String> params = new HashMap<>();
        if (action != null) params.put("action", action);
        if (page != null) params.put("page", page);
        if (item != null) params.put("item", item);
        if (extra != null) params.put("extra", extra);
        FlurryUtil.logEvent(event, params);
    }
}
