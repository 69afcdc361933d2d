/*
 * Starts the FloatingWindowPlayer service through a lazily created, synchronized singleton,
 * passing FloatingHelper.time_mark and the caller's from tag as intent extras.
 */
package com.download.ytb.floatwindow;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.download.ytb.details.floating.FloatingHelper;
import com.download.ytb.details.floating.FloatingWindowPlayer;

/**
 * Starts the popup (floating window) player once the overlay permission is granted; from names
 * the screen that asked.
 */
public class ServiceUtils {
    private static ServiceUtils instance;

    public static synchronized ServiceUtils getInstance() {
        if (instance == null) instance = new ServiceUtils();
        return instance;
    }

    public void startFloatWindow(Activity activity, String from) {
        if (activity == null) return;
        // On API 23 and up it returns silently when the overlay permission is not granted; older
        // versions have no runtime check for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) return;
        Intent intent = new Intent(activity, FloatingWindowPlayer.class);
        intent.putExtra("time_mark", FloatingHelper.time_mark);
        intent.putExtra("from", from);
        // The launch itself is handed to FloatingHelper.startService.
        FloatingHelper.startService(activity, intent);
    }
}
