/*
 * Runs the download list under Robolectric. Two finished files are created in a temporary download
 * folder through MyFileActivityTest helpers. MainActivity is built only so SettingsTest.openFromMy
 * can produce the intent for DownloadActivity. Started activities are not launched automatically,
 * so the test takes the captured intent and builds the player itself. find and withText locate
 * views by type or by text, and the final check reads the download table directly.
 */
package com.syrenor.spn.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.download.ytb.myfile.MyFileActivityTest;
import com.download.ytb.settings.SettingsTest;
import com.download.ytb.start.MainActivity;
import com.syrenor.dao.DaoUtils;
import com.syrenor.spn.download.DownloadActivity;
import com.syrenor.spn.settings.MainPreference;
import com.syrenor.videoplayer.R;
import com.syrenor.videoplayer.exo.PlayerView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import standin.StandInServer;
import us.zaltemex.common.utils.MMKVUtils;

/**
 * The "My" list opens the download list; on its videos tab a finished video opens in the
 * full-screen player, which plays it, and one of two videos is deleted by multi-select.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @AfterClass
    public static void stopServer() {
        // The test starts the server itself; it is stopped once, after every test in the class.
        StandInServer.stop();
    }

    /**
     * Searches depth-first in pre-order and returns the first PlayerView found, or null if the
     * tree has none.
     */
    private static PlayerView find(View view) {
        if (view instanceof PlayerView) return (PlayerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PlayerView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view under root showing text (a tab, a popup menu item). */
    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Throws IndexOutOfBoundsException when nothing matches, which fails the test at the
        // missing view.
        return found.get(0);
    }

    @Test
    public void downloadListPlaysAVideoFullScreenAndDeletesOneBySelection() throws Exception {
        // The server address must be stored under this key before any activity reads it.
        MMKVUtils.putString("v2mate_debug_outside_key", StandInServer.start());
        File dir = Files.createTempDirectory("downloads").toFile();
        // Points the default folder at the temporary folder, so the files created by finished are
        // where the list looks.
        MainPreference.INSTANCE.setDefaultDownloadDir(dir.getAbsolutePath());
        // Clears earlier records before seeding, so the list holds exactly the two videos below.
        MyFileActivityTest.forgetDownloads();
        MyFileActivityTest.finished(dir, "First clip.mp4");
        MyFileActivityTest.finished(dir, "Second clip.mp4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class,
                SettingsTest.openFromMy(main, R.string.download_title)).setup().get();

        // Selects the videos tab by its label text.
        withText(downloads.findViewById(R.id.download_indicator), "下载的视频").performClick();
        RecyclerView videos = downloads.downloadVideoFragment.getRecyclerView();
        MyFileActivityTest.waitFor("two videos listed", () -> videos.getAdapter().getItemCount() == 3); // a date header, two rows
        // Position 1 is the first video row, since position 0 is the date header.
        View row = MyFileActivityTest.laidOutRow(videos, 1);
        // The title is read before the click and checked twice later: once against the player's
        // title and once against the record that survives the delete.
        String title = ((TextView) row.findViewById(R.id.download_video_title)).getText().toString();
        row.performClick();
        // The click only records an intent here, so the test checks its target class and then
        // builds the player from that same intent.
        Intent started = shadowOf(downloads).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup().get();
        PlayerView view = find(player.getWindow().getDecorView());
        // Waits for playback to start before checking the title shown in the player's controls.
        MyFileActivityTest.waitFor("playing", () -> view.getPlayer().isPlaying());
        assertEquals(title, ((TextView) view.findViewById(R.id.exo_title)).getText().toString());

        // the other video: long press, "Select", delete, confirmed
        MyFileActivityTest.laidOutRow(videos, 2).performLongClick();
        // The long press opens a popup window; its content view holds the menu item texts.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        withText(menu, downloads.getString(R.string.choose)).performClick();
        // Runs pending main-thread work so selection mode is in place before top_delete is
        // clicked.
        ShadowLooper.idleMainLooper();
        downloads.findViewById(R.id.top_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_btn_confirm).performClick();
        // A count of 2 means the header plus the one remaining row.
        MyFileActivityTest.waitFor("one video left", () -> videos.getAdapter().getItemCount() == 2);
        // unique() expects a single record, and that record's title must belong to the played
        // video, because row 2 was the one deleted.
        assertEquals(title, DaoUtils.INSTANCE.getDownloadSession().getDownloadItemDataDao().queryBuilder().unique().getTitle());
    }
}
