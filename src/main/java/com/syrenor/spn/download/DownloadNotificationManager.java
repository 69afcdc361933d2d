/*
 * Cancels each id that RealSystemFacade recorded when posting, through the system
 * NotificationManager, then empties that record so a later call starts from nothing.
 */
package com.syrenor.spn.download;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Clears the download progress notifications (those posted through RealSystemFacade), e.g. when
 * the browser closes.
 */
public class DownloadNotificationManager {
    private static final DownloadNotificationManager sInstance = new DownloadNotificationManager();

    public static DownloadNotificationManager getInstance() {
        return sInstance;
    }

    public void cancelAll(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The copy-on-write set is iterated over a snapshot, so posts made during the loop cannot
        // break it.
        for (Integer id : RealSystemFacade.sPostedIds) {
            manager.cancel(id);
        }
        RealSystemFacade.sPostedIds.clear();
    }
}
