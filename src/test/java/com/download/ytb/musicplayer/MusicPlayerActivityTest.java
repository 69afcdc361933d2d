/*
 * Checks the music player opened from the download list: its title, length and play animation,
 * "next", repeat-one across a track's end, and the notification's play/pause action. Each test
 * builds three 4 s tracks whose durations come from ShadowMediaMetadataRetriever. It makes them
 * the current playlist in MusicCtrlHelper and starts the player from the intent that
 * MusicUtils.startMusicPlayer starts. The activity controller is kept in a field so @After can
 * tear the activity down. Main-looper work runs only when the test idles the looper, so every step
 * that changes state is followed by an idle or by tick().
 */
package com.download.ytb.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;


import com.download.ytbgp.R;
import com.google.android.exoplayer3.Player;
import com.syrenor.dao.gen.DownloadItemData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import us.zaltemex.common.utils.MMKVUtils;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerActivityTest {

    /**
     * Set only by openFromDownloadList; every test must call it, because close() uses it.
     */
    private ActivityController<MusicPlayerActivity> controller;

    @After
    public void close() {
        // Pause, stop, destroy runs the lifecycle in its normal order so the player releases what
        // it started.
        controller.pause().stop().destroy();
    }

    /** Three 4 s tracks in the download list; a tap on the first opens the player on it, as the My files list does. */
    private MusicPlayerActivity openFromDownloadList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "Music");
        dir.mkdirs();
        List<DownloadItemData> rows = new ArrayList<>();
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3"}) {
            File f = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(f)) {
                // The bytes are only padding: the duration the player shows comes from the
                // metadata added on the next line.
                out.write(new byte[2048]);
            }
            // 4000 ms is what the player shows as "00:04" in total_time.
            ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
            DownloadItemData row = new DownloadItemData();
            row.setParentFolder(dir.getAbsolutePath());
            row.setTitle(name);
            rows.add(row);
        }
        // The rows are first stored as the My files download audios, and that list is then made
        // the current playlist, so "next" after a.mp3 is b.mp3.
        MusicCtrlHelper.INSTANCE.updateMyFileDownloadAudios(rows);
        MusicCtrlHelper.INSTANCE.updateMusic(MusicCtrlHelper.INSTANCE.getMyFileDownloadAudios());
        // startMusicPlayer only starts an activity; its intent is taken from the application's
        // shadow and used to build the player.
        MusicUtils.startMusicPlayer(app, "a.mp3", 0L, null, new File(dir, "a.mp3").getAbsolutePath(), "", true, "musicList");
        Intent started = shadowOf(app).getNextStartedActivity();
        // the player's endless animations (turning cover, Lottie particles) would keep the frame clock going
        ShadowChoreographer.setPaused(true);
        // setup() takes the activity through create, start and resume; the idle after it runs what
        // resume posted.
        controller = Robolectric.buildActivity(MusicPlayerActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Lets the player's 800 ms timer tick on the main thread. */
    private static void tick() throws InterruptedException {
        // 12 × 100 ms of real time, idling each time, covers more than one 800 ms timer period.
        for (int i = 0; i < 12; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String text(MusicPlayerActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The list plays from the tapped track, "next" moves on, repeat-one keeps the track past its end. */
    @Test
    public void playsTheListWithNextAndRepeatOne() throws Exception {
        MusicPlayerActivity a = openFromDownloadList();
        assertEquals("a.mp3", text(a, R.id.music_title));
        assertEquals("00:04", text(a, R.id.total_time));
        assertEquals(View.VISIBLE, a.findViewById(R.id.music_anim_in).getVisibility());

        // The click posts work; the idle and tick let the new track load and the title refresh.
        a.findViewById(R.id.bt_play_next).performClick();
        ShadowLooper.idleMainLooper();
        tick();
        assertEquals("b.mp3", text(a, R.id.music_title));
        assertEquals("b.mp3", MusicCtrlHelper.curAudio.getTitle());

        // One click from the starting mode gives repeat-one, stored in MMKV and shown as a toast
        // line.
        a.findViewById(R.id.bt_repeat_model).performClick();
        assertEquals(Player.REPEAT_MODE_ONE, MMKVUtils.getInt("music_player_repeat_model", -1));
        assertEquals(a.getString(com.syrenor.spn.R.string.player_repeat_one), text(a, R.id.tv_title_toast_playlist));

        // 5000 ms passes the 4 s length of b.mp3; with repeat-one, b.mp3 stays current and the
        // progress is below max because it restarted, instead of moving to c.mp3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        tick();
        SeekBar progress = a.findViewById(R.id.progress);
        assertEquals("b.mp3", MusicCtrlHelper.curAudio.getTitle());
        assertEquals("b.mp3", text(a, R.id.music_title));
        assertTrue(progress.getProgress() < progress.getMax());
    }

    /** The notification's play/pause button pauses the playing track. */
    @Test
    public void notificationActionPausesPlayback() throws Exception {
        MusicPlayerActivity a = openFromDownloadList();
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // actions[1] is the play/pause button; while playing it shows the pause icon.
        Notification playing = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("a.mp3", playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.svg_icon_pause, playing.actions[1].getIcon().getResId());

        // the system hands the button's broadcast to the manifest's receiver
        new MusicPlayerActivity.MusicReceiver().onReceive(a, shadowOf(playing.actions[1].actionIntent).getSavedIntent());
        ShadowLooper.idleMainLooper();

        // After pausing, the "out" animation shows and the "in" one hides, and the notification's
        // button turns to the play icon.
        assertEquals(View.VISIBLE, a.findViewById(R.id.music_anim_out).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.music_anim_in).getVisibility());
        Notification paused = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(R.drawable.svg_icon_play_arrow, paused.actions[1].getIcon().getResId());
    }
}
