/*
 * Keeps the current track's title, author, cover and play state in one shared instance and
 * rebuilds the whole notification from them on every change. openNotification creates the channel
 * on Android O and later and marks the notification open, the update methods change part of the
 * state and post again, and closeNotification cancels it. After that, updates only store state.
 * Covers load asynchronously through Glide.
 */
package com.download.ytb.musicplayer;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.download.ytb.scan.AudioBean;
import com.download.ytbgp.R;

import us.zaltemex.common.app.BaseApp;

/**
 * The music player's notification: the track's cover, title and author with previous, play/pause
 * and next buttons. The buttons broadcast to MusicPlayerActivity.MusicReceiver with the extra
 * "notification" (2 previous, 3 next, 4 play/pause); a tap on the notification brings the player
 * back. It is shown from openNotification until closeNotification.
 */
public class MusicNotificationUtils {

    private static final String CHANNEL_ID = "music_player";
    /**
     * Posting and cancelling use this same id, so each post replaces the shown notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 0x6d75;
    private static MusicNotificationUtils instance;

    /**
     * While false, updates still store title, state and cover but post nothing.
     */
    private boolean opened;
    private String title;
    private String author;
    private String cover;
    /**
     * Null while a new cover loads or when the cover url is empty; the notification then has no
     * large icon.
     */
    private Bitmap coverBitmap;
    /** 1 playing, 2 not playing, 3 failed to load (as updateCurrentState is told). */
    int currentState = 2;

    private static Context context() {
        return BaseApp.getContext();
    }

    public static synchronized MusicNotificationUtils getInstance() {
        if (instance == null) {
            instance = new MusicNotificationUtils();
        }
        return instance;
    }

    /**
     * Tells whether the user allows the app's notifications at all, not whether this notification
     * is shown.
     */
    public boolean checkNotificationOpen() {
        return NotificationManagerCompat.from(context()).areNotificationsEnabled();
    }

    public void openNotification(Activity activity, String cover, String title, String author) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists adds no second one, so each open may
            // repeat this; IMPORTANCE_LOW keeps the channel silent.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context().getString(R.string.music_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        opened = true;
        this.title = title;
        this.author = author;
        setCover(cover);
        notifyNow();
    }

    public void updateCurrentState(int state, String cover) {
        currentState = state;
        setCover(cover);
        notifyNow();
    }

    public void updateCurrentAudio(AudioBean audio) {
        // Only title and cover change; the author stays the one given to openNotification.
        title = audio.getTitle();
        setCover(audio.getCover());
        notifyNow();
    }

    public void updateNotifyPlayImg() {
        notifyNow();
    }

    public void closeNotification() {
        opened = false;
        NotificationManagerCompat.from(context()).cancel(NOTIFICATION_ID);
    }

    private void setCover(String newCover) {
        // The same url keeps the current bitmap and starts no load. A new url drops the old bitmap
        // at once, so a post made before the load ends shows no cover.
        if (TextUtils.equals(cover, newCover)) {
            return;
        }
        cover = newCover;
        coverBitmap = null;
        if (!TextUtils.isEmpty(newCover)) {
            Glide.with(context()).asBitmap().load(newCover).into(new CustomTarget<Bitmap>(128, 128) {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    // Drops a late result: if the cover moved from A to B before A finished
                    // loading, A's bitmap is ignored.
                    if (TextUtils.equals(cover, newCover)) {
                        coverBitmap = resource;
                        notifyNow();
                    }
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
        }
    }

    private PendingIntent action(int type) {
        Intent intent = new Intent().setClassName(context(), MusicPlayerActivity.MusicReceiver.class.getName());
        intent.putExtra("notification", type);
        // The action type doubles as request code, giving each button its own PendingIntent.
        // Extras don't count when Android matches PendingIntents, so with one shared code
        // FLAG_UPDATE_CURRENT would leave all three buttons with the last extra.
        return PendingIntent.getBroadcast(context(), type, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void notifyNow() {
        if (!opened || !checkNotificationOpen()) {
            return;
        }
        Intent open = new Intent(context(), MusicPlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean playing = currentState == 1;
        // State 3 shows the loading-failed text instead of the author. While playing, the
        // notification is ongoing, so it can't be swiped away, and the middle button shows the
        // pause icon.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context(), CHANNEL_ID)
                .setSmallIcon(R.drawable.music_notify_small)
                .setContentTitle(title)
                .setContentText(currentState == 3 ? context().getString(R.string.loading_failed) : author)
                .setLargeIcon(coverBitmap)
                .setOnlyAlertOnce(true)
                .setOngoing(playing)
                .setContentIntent(PendingIntent.getActivity(context(), 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .addAction(R.drawable.music_ic_previous, context().getString(R.string.music_previous), action(2))
                .addAction(playing ? R.drawable.svg_icon_pause : R.drawable.svg_icon_play_arrow,
                        context().getString(R.string.music_play_pause), action(4))
                .addAction(R.drawable.music_ic_next, context().getString(R.string.music_next), action(3));
        NotificationManagerCompat.from(context()).notify(NOTIFICATION_ID, builder.build());
    }
}
