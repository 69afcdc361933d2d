/*
 * Runs VideoDetailsActiv end to end under Robolectric. A test opens the screen from a bare host
 * activity through one of its static starters. It then takes the Intent Robolectric recorded
 * instead of launching it and builds the activity from that Intent. waitUntil drains the main
 * looper until the player or a view reaches the asserted state. Before each test, the string
 * StandInServer.start() returns is stored through MMKVUtils. After each test, settle calls into
 * MyFileActivityTest, whose helpers the download test also uses.
 */
package com.download.ytb.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.download.ytb.details.floating.FloatingWindowPlayer;
import com.download.ytb.myfile.MyFileActivityTest;
import com.download.ytb.start.LoadingActivity;
import com.download.ytbgp.R;
import com.google.android.exoplayer3.Player;
import com.syrenor.dao.DaoUtils;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.downwebvideo.WebDownLoadDialog;
import com.syrenor.spn.settings.MainPreference;
import com.google.android.exoplayer3.SimpleExoPlayer;
import com.syrenor.videoplayer.exo.FloatingWindowControl;
import com.syrenor.videoplayer.exo.PlayerView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import us.zaltemex.common.utils.MMKVUtils;

@RunWith(RobolectricTestRunner.class)
public class VideoDetailsActivTest {

    /**
     * Eleven characters long; the tests expect the server to know this id, with the title, streams
     * and related list asserted below.
     */
    private static final String ID = "aQk3Tz9LmP0";

    @Before
    public void server() {
        // Runs before each test, so the returned string is in preferences before any screen opens;
        // apply() makes it readable at once.
        MMKVUtils.putString("v2mate_debug_outside_key", StandInServer.start());
    }

    /** The download list outlives a test: see MyFileActivityTest.settle. */
    @After
    public void settle() throws InterruptedException {
        MyFileActivityTest.listShowsTheTable();
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after the last test, while start runs before every test.
        StandInServer.stop();
    }

    /**
     * Polls up to 200 times, 30 ms apart, idling the main looper each round so that tasks posted
     * from background threads run. A final idle and assert fail the test if the condition still
     * does not hold after about six seconds of sleeping.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    /** Opens details the way the search screen does: startMe from an activity. */
    private static VideoDetailsActiv open(String id) throws InterruptedException {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoDetailsActiv.startMe(host, null, id, "", "", "search");
        // Robolectric records the started activity instead of launching it, so the Intent is taken
        // from the host's shadow and the activity is built by hand.
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(VideoDetailsActiv.class, started).setup().get();
    }

    /**
     * The watch page of the stand-in server is analysed; the player plays the 720p stream the
     * play-quality setting asks for with the audio track; related videos are listed; choosing 480p
     * in the resolution chooser goes on from the same place.
     */
    @Test
    public void playsTheAnalysedStreamAndSwitchesResolution() throws Exception {
        VideoDetailsActiv details = open(ID);
        PlayerView view = details.mPlayerView;
        waitUntil(() -> view.getPlayer().isPlaying());
        assertEquals("Morning Run Through the Old Town", ((TextView) details.findViewById(R.id.details_title)).getText().toString());
        // Video and audio come as separate URLs, each checked by its itag parameter.
        assertTrue(details.videoPath.contains("v=" + ID + "&itag=136"));
        assertTrue(details.audioPath.contains("itag=140"));
        assertEquals(5, ((ViewGroup) details.findViewById(R.id.details_related)).getChildCount());
        TextView resolution = view.getControllerView().findViewById(R.id.exo_resolution);
        assertEquals("720p", resolution.getText().toString());

        // Seeking first gives the resolution switch a position to keep, which is checked after the
        // reload.
        view.getPlayer().seekTo(20000);
        resolution.performClick();
        ShadowLooper.idleMainLooper();
        Fragment chooser = details.getSupportFragmentManager().findFragmentByTag("resolution");
        ViewGroup rows = chooser.getView().findViewById(R.id.content);
        assertEquals(3, rows.getChildCount());
        // The third row is the one that gives 480p, as the label check below shows.
        rows.getChildAt(2).performClick();
        waitUntil(() -> view.getPlayer().getPlaybackState() == Player.STATE_READY);
        assertEquals("480p", resolution.getText().toString());
        // Uses >= rather than ==, since playback goes on after the switch.
        assertTrue(view.getPlayer().getCurrentPosition() >= 20000);
        assertTrue(view.getPlayer().getPlayWhenReady());
    }

    /**
     * A downloaded file is played from the device as My files opens it (video with its separate
     * audio); a file that is gone shows the error line instead.
     */
    @Test
    public void playsALocalFileAndReportsAMissingOne() throws Exception {
        File video = File.createTempFile("clip", ".mp4");
        File audio = File.createTempFile("clip", ".m4a");
        DownloadItemData item = new DownloadItemData();
        // The row stores folder and file name apart; together they give the temp file's path,
        // which the screen is expected to play.
        item.setParentFolder(video.getParent());
        item.setTitle(video.getName());
        item.setAudioPath(audio.getPath());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoDetailsActiv.playDownLocalVideo(host, item, false);
        VideoDetailsActiv details = Robolectric.buildActivity(VideoDetailsActiv.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        waitUntil(() -> details.mPlayerView.getPlayer().isPlaying());
        assertTrue(details.isLocalVideoPlay());
        assertEquals(video.getPath(), details.videoPath);

        // The file is deleted before the second start, so playLocalVideo gets a path with nothing
        // behind it.
        video.delete();
        VideoDetailsActiv.playLocalVideo(host, video.getPath(), null, "gone", "", false);
        VideoDetailsActiv gone = Robolectric.buildActivity(VideoDetailsActiv.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        waitUntil(() -> gone.findViewById(R.id.exo_error_layout).isShown());
    }

    /** An id the server doesn't know: the error line with its retry button, nothing plays. */
    @Test
    public void unavailableVideoShowsTheError() throws Exception {
        // The same length as ID, but not an id the server knows.
        VideoDetailsActiv details = open("zzzzzzzzzzz");
        waitUntil(() -> details.findViewById(R.id.exo_error_layout).isShown());
        // The player stays in STATE_IDLE, so no stream was prepared.
        assertEquals(Player.STATE_IDLE, details.mPlayerView.getPlayer().getPlaybackState());
        assertTrue(details.findViewById(R.id.exo_error_button).isShown());
    }

    /**
     * The popup takes the same player on from where details was; "back to details" hands it
     * back to a new details screen, which goes on playing it; its notification opens the app.
     */
    @Test
    public void popupPlayerTakesOverAndGoesBackToDetails() throws Exception {
        // Grants the draw-over-other-apps permission that the popup window needs.
        ShadowSettings.setCanDrawOverlays(true);
        VideoDetailsActiv details = open(ID);
        waitUntil(() -> details.mPlayerView.getPlayer().isPlaying());
        Player player = details.mPlayerView.getPlayer();
        details.findViewById(R.id.details_popup).performClick();
        // Details finishes itself as soon as the popup takes over.
        assertTrue(details.isFinishing());

        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FloatingWindowPlayer.class.getName(), serviceIntent.getComponent().getClassName());
        // Robolectric records the service start without running it, so the service is built and
        // onStartCommand is called by hand.
        FloatingWindowPlayer popup = Robolectric.buildService(FloatingWindowPlayer.class, serviceIntent).create().get();
        popup.onStartCommand(serviceIntent, 0, 1);
        ShadowLooper.idleMainLooper();
        // a tap on its notification opens the app at its start
        Intent tap = shadowOf(shadowOf(popup).getLastForegroundNotification().contentIntent).getSavedIntent();
        // The notification's PendingIntent is unwrapped to its saved Intent and resolved to the
        // activity it names.
        assertEquals(LoadingActivity.class.getName(), popup.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        assertTrue(player.isPlaying());

        // The window's own controls: mute and back, 15 s forward and back, the next size.
        FloatingWindowControl control = popup.getFloatingWindowControl();
        control.getSound_f().performClick();
        // Mute sets the volume to 0; a second tap restores it to 1.
        assertEquals(0f, ((SimpleExoPlayer) player).getVolume(), 0f);
        control.getSound_f().performClick();
        assertEquals(1f, ((SimpleExoPlayer) player).getVolume(), 0f);
        long at = player.getCurrentPosition();
        control.getFast_15_f().performClick();
        // Both seek checks are one-sided: forward goes to at least at plus 15 s, and back goes to
        // somewhere before at plus 15 s.
        assertTrue(player.getCurrentPosition() >= at + 15000);
        control.getPre_15_f().performClick();
        assertTrue(player.getCurrentPosition() < at + 15000);
        int size = control.get_big_small_type();
        control.getBig_small_f().performClick();
        // Each tap moves the window to the next size type, one above the last.
        assertEquals(size + 1, control.get_big_small_type());

        control.getFull_back_f().performClick();
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("floatingMark", false));
        VideoDetailsActiv again = Robolectric.buildActivity(VideoDetailsActiv.class, back).setup().get();
        // The screen built from the floatingMark Intent must hold the very same Player object, not
        // a new one.
        assertSame(player, again.mPlayerView.getPlayer());
        assertTrue(player.isPlaying());
    }

    /**
     * Download opens the quality dialog for the playing video; its muxed stream (picked by
     * default) comes down into My files, and the button shows the download until it has finished.
     */
    @Test
    public void downloadButtonDownloadsTheMuxedStream() throws Exception {
        // The download folder is a fresh temp directory, so this test's file lands apart from
        // others.
        File dir = Files.createTempDirectory("downloads").toFile();
        MainPreference.INSTANCE.setDefaultDownloadDir(dir.getAbsolutePath());
        VideoDetailsActiv details = open(ID);
        waitUntil(() -> details.mPlayerView.getPlayer().isPlaying());
        View button = details.findViewById(R.id.details_download);
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WebDownLoadDialog);
        // Row 0 of the dialog list, laid out by MyFileActivityTest's helper, is the muxed stream,
        // ticked by default.
        View muxed = MyFileActivityTest.laidOutRow(dialog.findViewById(R.id.video_rcy), 0);
        assertEquals("360P", ((TextView) muxed.findViewById(R.id.item_resolution)).getText().toString());
        assertTrue(((CheckBox) muxed.findViewById(R.id.item_checked)).isChecked());
        dialog.findViewById(R.id.down_btn).performClick();
        // The button stays selected while the download runs; its clearing is the signal that the
        // download has finished.
        assertTrue(button.isSelected());

        MyFileActivityTest.waitFor("download finished", () -> !button.isSelected());
        // Expects exactly one row in the download table, so earlier tests must leave none behind.
        List<DownloadItemData> rows = DaoUtils.INSTANCE.getDownloadSession().getDownloadItemDataDao().queryBuilder().list();
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).getUrl().endsWith("v=" + ID + "&itag=18"));
        // Checks the exact size of the written file, so a partial download fails here.
        assertEquals(500 * 612, new File(rows.get(0).getFileAbsName()).length()); // 360p: 500 bytes a second
        RecyclerView files = MyFileActivityTest.open().findViewById(R.id.download_rc);
        // The adapter holds two items for the single download, and the download sits at position
        // 1, where the next line reads its title.
        MyFileActivityTest.waitFor("one row", () -> files.getAdapter().getItemCount() == 2);
        assertEquals(rows.get(0).getTitle(), ((TextView) MyFileActivityTest.laidOutRow(files, 1).findViewById(R.id.video_name)).getText().toString());
    }
}
