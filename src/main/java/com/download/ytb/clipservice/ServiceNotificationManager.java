/*
 * Builds and cancels the ongoing notification that ClipyService shows while it runs in the
 * foreground. ClipyService checks stop_state before each start and builds the notification through
 * the single instance. cancleNotification removes it by the same id through the application
 * context.
 */
package com.download.ytb.clipservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.download.ytb.start.YtbApplication;
import com.download.ytbgp.R;

/**
 * The clipboard service's ongoing notification. stop_state is true once the user turned the
 * notification off in the settings.
 */
public class ServiceNotificationManager {
    /**
     * A plain static flag; while it is true ClipyService stops itself instead of going to the
     * foreground.
     */
    public static boolean stop_state = false;
    /**
     * Shared with ClipyService's startForeground call, so cancel here removes the same
     * notification.
     */
    static final int NOTIFICATION_ID = 0x434c;
    private static final String CHANNEL_ID = "clip_service";
    private static ServiceNotificationManager instance;

    public static synchronized ServiceNotificationManager getInstance() {
        if (instance == null) instance = new ServiceNotificationManager();
        return instance;
    }

    Notification buildNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification needs a channel; creating one with an existing id again does
        // not add a second channel, so each build may call this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(com.syrenor.spn.R.string.notify), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Ongoing, so the user cannot swipe it away while the service runs.
        return builder.setSmallIcon(R.drawable.icon_done).setContentTitle(context.getString(com.syrenor.spn.R.string.notify))
                .setOngoing(true).build();
    }

    public void cancleNotification() {
        NotificationManager nm = (NotificationManager) YtbApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }
}
