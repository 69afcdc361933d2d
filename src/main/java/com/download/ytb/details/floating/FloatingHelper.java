/*
 * Hands playback between the detail screen and a floating player. Objects passed by reference (the
 * prepared play parameter, the player and the cover bitmap) are parked in static fields, and plain
 * values travel as Intent extras. playOnPopupPlayer fills the primary fields and starts
 * FloatingWindowPlayer as a service, but only when popups are enabled. startRelateViewDetails
 * fills the _back fields and opens VideoDetailsActiv. Each call also stamps one nanoTime value
 * into both a static field and the intent, which pairs the intent with the objects written in the
 * same call.
 */
package com.download.ytb.details.floating;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import com.common.unit.ALog;
import com.download.ytb.details.PlayAnalysisHelper;
import com.download.ytb.details.VideoDetailsActiv;
import com.google.android.exoplayer3.SimpleExoPlayer;


/**
 * All fields are process-wide static state. Each call overwrites the previous values, so only the
 * latest handoff in each direction is kept.
 */
@SuppressWarnings("WeakerAccess")
public class FloatingHelper {
    public static PlayAnalysisHelper.PreparePlayParameter mPreparePlayParameter;
    public static SimpleExoPlayer mPlayer;
    public static Bitmap mCoverBitmap;

    /**
     * The _back fields and time_mark_back are written only by startRelateViewDetails. The
     * unsuffixed fields and time_mark are written only by playOnPopupPlayer.
     */
    public static PlayAnalysisHelper.PreparePlayParameter mPreparePlayParameter_back;
    public static SimpleExoPlayer mPlayer_back;
    public static long time_mark_back;
    public static long time_mark;

    public static void startRelateViewDetails(Context context, String uri_video, String uri_audio, String uri_subtitle,
            long seekToTime, boolean autoPlay_mark, boolean LocalVideoPlayMark, String curVideoId, String curCoverUrl, String nextVideoId,
                                              String nextCoverUrl, boolean HopeLandscapeMark,
            PlayAnalysisHelper.PreparePlayParameter mPreparePlayParameter, SimpleExoPlayer mPlayer) {
        FloatingHelper.mPreparePlayParameter_back = mPreparePlayParameter;
        FloatingHelper.mPlayer_back = mPlayer;
        Intent playIntent = new Intent(context, VideoDetailsActiv.class);
        playIntent.putExtra("floatingMark", true);
        time_mark_back = System.nanoTime();
        playIntent.putExtra("time_mark", time_mark_back);
        playIntent.putExtra("uri_video", uri_video);
        playIntent.putExtra("uri_audio", uri_audio);
        playIntent.putExtra("HopeLandscapeMark", HopeLandscapeMark);
        playIntent.putExtra("uri_subtitle", uri_subtitle);
        playIntent.putExtra("seekToTime", seekToTime);
        playIntent.putExtra("autoPlay_mark", autoPlay_mark);
        playIntent.putExtra("LocalVideoPlayMark", LocalVideoPlayMark);
        playIntent.putExtra("curVideoId", curVideoId);
        playIntent.putExtra("curCoverUrl", curCoverUrl);
        playIntent.putExtra("nextVideoId", nextVideoId);
        playIntent.putExtra("nextCoverUrl", nextCoverUrl);
        // The context may not be an Activity, for example a service, and starting an activity from
        // such a context without this flag throws.
        playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(playIntent);
        ALog.i("200720p-FloatingWindowHelper-startRelateViewDetails-uri_video->" + uri_video
                + "\n-uri_video->" + uri_video + "\n-uri_audio->" + uri_audio + "\n-uri_subtitle->" + uri_subtitle
                + "\n-seekToTime->" + seekToTime + "-autoPlay_mark->" + autoPlay_mark + "-LocalVideoPlayMark->" + LocalVideoPlayMark
                + "-curVideoId->" + curVideoId + "-curCoverUrl->" + curCoverUrl + "\n-HopeLandscapeMark->" + HopeLandscapeMark
                + "-nextVideoId->" + nextVideoId + "-nextCoverUrl->" + nextCoverUrl);

    }


    public static void playOnPopupPlayer(Context context, String uri_video, String uri_audio, String uri_subtitle,
                                         long seekToTime, boolean autoPlay_mark, boolean LocalVideoPlayMark, String curVideoId,
                                         String curCoverUrl, String nextVideoId, String nextCoverUrl, String title, String author
            , boolean HopeLandscapeMark,
            PlayAnalysisHelper.PreparePlayParameter mPreparePlayParameter, SimpleExoPlayer mPlayer, Bitmap mCoverBitmap) {
        // When popups are disabled, the user gets a toast, and no static field is written and no
        // service is started.
        if (!PermissionHelper.isPopupEnabled(context)) {
            PermissionHelper.showPopupEnablementToast(context);
            return;
        }

        // These fields are stored before the service is started, so they are already in place when
        // it receives the intent.
        FloatingHelper.mPreparePlayParameter = mPreparePlayParameter;
        FloatingHelper.mPlayer = mPlayer;
        FloatingHelper.mCoverBitmap = mCoverBitmap;

        Intent playIntent = new Intent(context, FloatingWindowPlayer.class);
        time_mark = System.nanoTime();
        playIntent.putExtra("time_mark", time_mark);
        playIntent.putExtra("uri_video", uri_video);
        playIntent.putExtra("uri_audio", uri_audio);
        playIntent.putExtra("uri_subtitle", uri_subtitle);
        playIntent.putExtra("seekToTime", seekToTime);
        playIntent.putExtra("autoPlay_mark", autoPlay_mark);
        playIntent.putExtra("LocalVideoPlayMark", LocalVideoPlayMark);
        playIntent.putExtra("curVideoId", curVideoId);
        playIntent.putExtra("curCoverUrl", curCoverUrl);
        playIntent.putExtra("nextVideoId", nextVideoId);
        playIntent.putExtra("nextCoverUrl", nextCoverUrl);
        playIntent.putExtra("title", title);
        playIntent.putExtra("author", author);
        playIntent.putExtra("HopeLandscapeMark", HopeLandscapeMark);
        startService(context, playIntent);
        ALog.i("200720p-FloatingWindowHelper-playOnPopupPlayer-uri_video->" + uri_video
                + "\n-uri_audio->" + uri_audio + "\n-uri_subtitle->" + uri_subtitle
                + "\n-seekToTime->" + seekToTime + "-autoPlay_mark->" + autoPlay_mark + "-LocalVideoPlayMark->" + LocalVideoPlayMark
                + "-curVideoId->" + curVideoId + "-curCoverUrl->" + curCoverUrl + "\n-HopeLandscapeMark->" + HopeLandscapeMark
                + "-nextVideoId->" + nextVideoId + "-nextCoverUrl->" + nextCoverUrl);

    }

    /**
     * From API 26, a service started from the background must use startForegroundService. That
     * service then has to call startForeground shortly after starting or the system stops it.
     * Older versions use plain startService.
     */
    @SuppressLint("ObsoleteSdkInt")
    public static void startService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    /**
     * Stops FloatingWindowPlayer by its component. stopService is the same call on every API
     * level, including for a service started in the foreground.
     */
    public static void stopService(Context context) {
        Intent intent = new Intent(context, FloatingWindowPlayer.class);

        if (Build.VERSION.SDK_INT >= 26) {
            context.stopService(intent);
        } else {
            context.stopService(intent);
        }
    }
}
