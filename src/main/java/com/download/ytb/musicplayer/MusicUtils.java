package com.download.ytb.musicplayer;

import android.content.Context;
import android.content.Intent;

/**
 * Opens the music player on one track (the extras MusicPlayerActivity reads).
 */
public class MusicUtils {

    /**
     * @param seekTime where to start, in ms
     * @param isLocal  true for a file on the device (audioUrl is its path)
     * @param from     the queue the track comes from, e.g. "musicList"
     */
    public static void startMusicPlayer(Context context, String title, long seekTime, String coverUrl,
                                        String audioUrl, String author, boolean isLocal, String from) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.download.ytb.musicplayer.MusicPlayerActivity");
        intent.putExtra("DATA_MUSIC_PLAY_SEEKTIME", seekTime);
        intent.putExtra("DATA_MUSIC_PLAY_TITLE", title);
        intent.putExtra("DATA_MUSIC_PLAY_AUTHOR", author);
        intent.putExtra("DATA_MUSIC_PLAY_AUDIOURL", audioUrl);
        intent.putExtra("DATA_MUSIC_PLAY_COVERURL", coverUrl);
        intent.putExtra("DATA_MUSIC_ISLOCAL", isLocal);
        intent.putExtra("DATA_MUSIC_FROM", from);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
