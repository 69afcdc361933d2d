package com.download.ytb.musicplayer;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.download.ytbgp.R;

import us.zaltemex.common.utils.SPUtil;

/**
 * Asks the user to turn on the app's notifications for the player's controls. It is offered once:
 * showing it clears the "KEY_ASKFOR_NOTIFICATION_NEW" flag the player checks.
 */
public class NotificationPermissionDialogUtil {

    private final Activity activity;
    private final Dialog dialog;

    public NotificationPermissionDialogUtil(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_notification_permission);
        dialog.findViewById(R.id.notification_permission_cancel).setOnClickListener(v -> dismissDialog());
    }

    public void setSureClickListener(View.OnClickListener listener) {
        dialog.findViewById(R.id.notification_permission_sure).setOnClickListener(listener);
    }

    public void showDialog() {
        if (activity.isFinishing() || dialog.isShowing()) {
            return;
        }
        SPUtil.put(activity, "KEY_ASKFOR_NOTIFICATION_NEW", false);
        dialog.show();
    }

    public void dismissDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
