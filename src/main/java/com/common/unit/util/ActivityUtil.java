/*
 * Colours an activity's status bar and sets whether its icons are dark or light.
 */
package com.common.unit.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ActivityUtil {

    /**
     * Colours the status bar; dark asks for dark status bar icons (for a light bar), otherwise
     * they are light.
     */
    public static void setStatusBarColor(Activity activity, int color, boolean dark) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        // The colour set below only shows when the window draws the system bar backgrounds and the
        // status bar is not translucent, so both flags are set first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(color);
        // The light-status-bar flag exists from API 23; older versions get only the colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            // Only the light-status-bar bit is changed, so the other system UI flags already on
            // the decor view stay as they are.
            int flags = decor.getSystemUiVisibility();
            if (dark) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }
}
