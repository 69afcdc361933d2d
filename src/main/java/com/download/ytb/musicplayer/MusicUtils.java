package com.download.ytb.musicplayer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.Locale;

/**
 * Opens the music player on one track (the extras MusicPlayerActivity reads); the blur of its
 * background and the time labels.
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

    /**
     * A blurred copy of bitmap: a box blur of the given radius run across, then down (the player
     * runs it several times for a soft background). A radius below 1 gives the bitmap back.
     */
    public static Bitmap fastBlur(Bitmap bitmap, int radius) {
        if (radius < 1) {
            return bitmap;
        }
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = out.getWidth(), h = out.getHeight();
        int[] pix = new int[w * h];
        out.getPixels(pix, 0, w, 0, 0, w, h);
        boxBlur(pix, w, h, radius, 1, w);
        boxBlur(pix, h, w, radius, w, 1);
        out.setPixels(pix, 0, w, 0, 0, w, h);
        return out;
    }

    /** One pass over lines lines of len pixels (step between pixels, lineStep between lines). */
    private static void boxBlur(int[] pix, int len, int lines, int r, int step, int lineStep) {
        int[] a = new int[len], rd = new int[len], g = new int[len], b = new int[len];
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                int c = pix[base + i * step];
                a[i] = c >>> 24; rd[i] = (c >> 16) & 0xff; g[i] = (c >> 8) & 0xff; b[i] = c & 0xff;
            }
            for (int i = 0; i < len; i++) {
                int from = Math.max(0, i - r), to = Math.min(len - 1, i + r), n = to - from + 1;
                int sa = 0, sr = 0, sg = 0, sb = 0;
                for (int k = from; k <= to; k++) {
                    sa += a[k]; sr += rd[k]; sg += g[k]; sb += b[k];
                }
                pix[base + i * step] = (sa / n) << 24 | (sr / n) << 16 | (sg / n) << 8 | (sb / n);
            }
        }
    }

    /** A time in ms as "mm:ss", or "h:mm:ss" from an hour on; below 0 counts as 0. */
    public static String dateFormat(int ms) {
        int seconds = Math.max(0, ms) / 1000;
        int h = seconds / 3600, m = seconds / 60 % 60, sec = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.US, "%02d:%02d", m, sec);
    }
}
