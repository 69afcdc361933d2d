package com.download.ytb.clipservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The clipboard notification service: runs in the foreground with the ongoing notification of
 * ServiceNotificationManager while the user keeps it on in the settings.
 */
public class ClipyService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ServiceNotificationManager.stop_state) {
            stopSelf();
            return START_NOT_STICKY;
        }
        startForeground(ServiceNotificationManager.NOTIFICATION_ID, ServiceNotificationManager.getInstance().buildNotification(this));
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
