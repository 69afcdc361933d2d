package com.download.ytb.details.floating;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.download.ytbgp.R;

/**
 * Whether the app may draw the popup player over other apps ("display over other apps").
 */
public class PermissionHelper {

    public static boolean isPopupEnabled(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static void showPopupEnablementToast(Context context) {
        Toast.makeText(context, R.string.player_popup_permission, Toast.LENGTH_LONG).show();
    }

    public static boolean checkPopupEnabled(Context context) {
        return isPopupEnabled(context);
    }
}
