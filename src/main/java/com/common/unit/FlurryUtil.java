/*
 * Wraps FlurryAgent for analytics. init configures the agent with its own logging off and
 * uncaught-exception capture on. Every logEvent overload funnels into the four-argument form,
 * which forwards the event name, string parameters and a timed flag to FlurryAgent.logEvent.
 */
package com.common.unit;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

//埋点统计
public class FlurryUtil {

    private static final String TAG = "FlurryUtil";

    public static void init(Context context) {
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withLogLevel(Log.VERBOSE)
                .withCaptureUncaughtExceptions(true)
                .build(context, "YOUR_FLURRY_API_KEY");

    }


    public static void logEvent(String event) {
        // An empty immutable map lets events with no parameters go through the same path, untimed.
        logEvent(event, Collections.<String, String>emptyMap(), false);
    }

    public static void logEvent(String event, String key, String value) {
        // A new single-entry map is built on each call.
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        logEvent(event, params, false);
    }


    public static void logEvent(String event, Map<String, String> parameters) {
        logEvent(event, parameters, false);
    }


    public static void logEvent(String event, Map<String, String> parameters, boolean timed) {
        // timed selects Flurry's timed-event logging; the shorter overloads above always pass
        // false.
        FlurryAgent.logEvent(event, parameters, timed);
    }
}
