/*
 * Opens a short from the main screen's Shorts grid and checks the detail player: playback, liking,
 * downloading to DCIM through the system DownloadManager, and copying the share link.
 * openSecondShort points the outside key at StandInServer, clears the in-memory feed, waits for
 * the grid to fill, taps position 1 and builds ShortsDetailActivity from the started intent,
 * leaving the tapped VideoEntity in shown and its pager view in page. Both tests call it first and
 * then act on those fields. waitUntil and layout drive the main looper by hand, since the feed,
 * the player and the download all finish asynchronously.
 */
package com.download.ytb.shorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.download.ytb.shorts.entity.VideoEntity;
import com.download.ytb.shorts.model.ShortsVideoDataManager;
import com.download.ytb.start.MainActivity;
import com.download.ytbgp.R;
import com.syrenor.videoplayer.exo.PlayerView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import us.zaltemex.common.utils.MMKVUtils;

@RunWith(RobolectricTestRunner.class)
public class ShortsDetailActivityTest {

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /**
     * Polls up to 200 times 50 ms apart, about 10 s, idling the main looper each round; a last
     * idle and assert fail the test if the condition never holds.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Measures and lays out at an exact 480 by 800 three times with idles between, so views added
     * during an earlier pass, such as pager pages or the player, get laid out too.
     */
    private static void layout(View view) {
        for (int i = 0; i < 3; i++) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 480, 800);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Set by openSecondShort: the detail screen, the feed item at position 1 and the pager view
     * for that item.
     */
    private ShortsDetailActivity detail;
    private VideoEntity shown;
    private View page;

    /** The Shorts grid of the main screen, fed by the stand-in server; a tap on its 2nd short opens the player there. */
    private void openSecondShort() throws Exception {
        // Each call starts the server again and sets the shorts feed base to it.
        MMKVUtils.putString("v2mate_debug_outside_key", StandInServer.start());
        ShortsVideoDataManager.getInstance().getRandomDatas().clear(); // shorts of an earlier server (the feed is kept in memory)
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = main.findViewById(R.id.rv);
        // The grid counts as loaded once it holds at least 10 items, one feed page.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() >= 10);
        grid.measure(0, 0);
        grid.layout(0, 0, 800, 2000);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ShortsDetailActivity.class.getName(), open.getComponent().getClassName());
        // The detail screen is expected to show feed item 1, the same index that was tapped.
        shown = ShortsVideoDataManager.getInstance().getRandomDatas().get(1);

        detail = Robolectric.buildActivity(ShortsDetailActivity.class, open).setup().get();
        layout(detail.getWindow().getDecorView());
        RecyclerView pager = detail.findViewById(R.id.recyclerview);
        // The pager opens at position 1, so its view there is the tapped short's page.
        waitUntil(() -> pager.getLayoutManager().findViewByPosition(1) != null);
        page = pager.getLayoutManager().findViewByPosition(1);
    }

    /** The tapped short plays through the cache proxy, is liked, and is downloaded to DCIM with progress. */
    @Test
    public void shortPlaysIsLikedAndDownloadsToDcim() throws Exception {
        openSecondShort();
        ViewGroup container = page.findViewById(R.id.rl_container);
        // Waits until the container's first child is a PlayerView whose player is playing.
        waitUntil(() -> container.getChildAt(0) instanceof PlayerView
                && ((PlayerView) container.getChildAt(0)).getPlayer().isPlaying());
        assertTrue(shown.isPlayed());
        // Advances the clock by 300 ms after playback starts before the cover is checked as
        // hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, page.findViewById(R.id.iv_cover).getVisibility());

        long likes = shown.getFavoriteCount();
        // A tap on the like icon marks the item liked, raises its count by one and saves its id in
        // the favorites string in MMKV.
        page.findViewById(R.id.iv_favorite).performClick();
        assertTrue(shown.isFavorite());
        assertEquals(likes + 1, shown.getFavoriteCount());
        assertTrue(MMKVUtils.getString("key_data_favorite", "").contains(shown.getVideoId()));

        ShadowDownloadManager downloads = shadowOf((DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE));
        page.findViewById(R.id.iv_download).performClick();
        // Runs main-looper tasks one at a time until the download request is enqueued, because the
        // click posts its work.
        while (downloads.getRequestCount() == 0) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The request is looked up by the download id stored on the item, so this also checks that
        // the id was kept.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(shown.getDownloadId()));
        assertEquals(shown.getVideoUrl(), request.getUri().toString());
        File target = new File(request.getDestination().getPath());
        // The destination must be the video id plus .mp4 in the public DCIM folder.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), shown.getVideoId() + ".mp4"), target);

        // the device's download service fetches the file into place before the app's first poll
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath());
        }
        // Marking the request successful lets the app's next status poll finish the download and
        // show the dialog.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The finished dialog shows the share row and hides cancel, with the downloaded title, a
        // full progress bar and the file Uri stored on the item.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_share).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_cancel).getVisibility());
        assertEquals(detail.getString(com.syrenor.spn.R.string.downloaded), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.pb_download)).getProgress());
        assertNotNull(shown.getFileUri());
    }

    /** The share sheet's "Copy Link" puts the short's share link on the clipboard. */
    @Test
    public void shareSheetCopiesTheLink() throws Exception {
        openSecondShort();
        page.findViewById(R.id.iv_share).performClick();
        ShadowLooper.idleMainLooper();
        // The share sheet is a DialogFragment found by its tag.
        DialogFragment sheet = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("ShortsDetailFragment");
        RecyclerView items = sheet.getDialog().findViewById(R.id.share_rc);
        layout(items);
        // Position 2 of the share list is Copy Link.
        items.findViewHolderForAdapterPosition(2).itemView.performClick();
        ShadowLooper.idleMainLooper();

        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is a fixed share page URL with the video id as vid.
        assertEquals("https://www.share-host.example/sv/v-share.html?vid=" + shown.getVideoId(),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(detail.getString(com.syrenor.spn.R.string.copy_success), ShadowToast.getTextOfLatestToast());
    }
}
