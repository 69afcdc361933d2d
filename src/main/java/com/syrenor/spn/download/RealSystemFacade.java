package com.syrenor.spn.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.syrenor.spn.R;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Posts and cancels the download notifications through the system NotificationManager. The
 * "DOWNLOAD" channel they use is created here before the first post. The ids posted are kept, so
 * DownloadNotificationManager can clear them all.
 */
public class RealSystemFacade {
    static final String CHANNEL_DOWNLOAD = "DOWNLOAD";
    static final Set<Integer> sPostedIds = new CopyOnWriteArraySet<>();

    private final Context mContext;
    private final NotificationManager mNotificationManager;

    public RealSystemFacade(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void postNotification(int id, Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && mNotificationManager.getNotificationChannel(CHANNEL_DOWNLOAD) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_DOWNLOAD,
                    mContext.getString(R.string.downloads_channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            mNotificationManager.createNotificationChannel(channel);
        }
        mNotificationManager.notify(id, notification);
        sPostedIds.add(id);
    }

    public void cancelNotification(long id) {
        mNotificationManager.cancel((int) id);
        sPostedIds.remove((int) id);
    }
}
