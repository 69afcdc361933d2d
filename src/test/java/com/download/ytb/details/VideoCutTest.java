package com.download.ytb.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.view.View;


import com.download.ytbgp.R;
import com.syrenor.dao.gen.DownloadItemData;
import com.google.android.exoplayer3.Player;
import com.syrenor.videoplayer.exo.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Cutting a clip from a playing video (a downloaded file, opened as My files opens it). */
@RunWith(RobolectricTestRunner.class)
public class VideoCutTest {

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    /** A downloaded 1280x720 video of the given length, played through playDownLocalVideo. */
    private static VideoDetailsActiv playDownloaded(long durationMs) throws Exception {
        File video = File.createTempFile("download", ".mp4");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        DownloadItemData item = new DownloadItemData();
        item.setParentFolder(video.getParent());
        item.setTitle(video.getName());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoDetailsActiv.playDownLocalVideo(host, item, true);
        VideoDetailsActiv details = Robolectric.buildActivity(VideoDetailsActiv.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        waitUntil(() -> details.mPlayerView.getPlayer().isPlaying());
        assertEquals(video.getPath(), details.videoPath);
        return details;
    }

    /**
     * Cut at 20 s: the cut view opens over details with the frame shot and its own player of the
     * same video; compose
     * waits while the thumbnail strip loads (the stand-in player decodes no frames, so it stays
     * loading); back closes the cut view and details plays on.
     */
    @Test
    public void cutViewOpensOverThePlayingVideoAndGoesBack() throws Exception {
        VideoDetailsActiv details = playDownloaded(60000);
        details.mPlayerView.getPlayer().seekTo(20000);
        details.findViewById(R.id.exo_cut).performClick();
        ShadowLooper.idleMainLooper();
        VideoCutFragment cut = (VideoCutFragment) details.getSupportFragmentManager().findFragmentByTag("cut");
        assertNotNull(cut);
        assertTrue(details.rlScreenShot.isShown());
        View view = cut.getView();
        PlayerView preview = view.findViewById(R.id.player_view);
        waitUntil(() -> preview.getPlayer() != null && preview.getPlayer().getPlaybackState() == Player.STATE_READY);
        assertEquals(60000, preview.getPlayer().getDuration());

        view.findViewById(R.id.ivCompose).performClick();
        assertEquals(details.getString(com.syrenor.spn.R.string.video_compose_wait), ShadowToast.getTextOfLatestToast());
        assertTrue(view.findViewById(R.id.ivCompose).isShown());

        view.findViewById(R.id.ivBack).performClick();
        waitUntil(() -> details.videoCutFragment == null && !details.rlScreenShot.isShown()
                && details.getSupportFragmentManager().findFragmentByTag("cut") == null);
        assertTrue(details.mPlayerView.getPlayer().getPlayWhenReady());
    }

    /** A video shorter than 5 s is refused: a toast, no cut view. */
    @Test
    public void refusesAVideoShorterThanFiveSeconds() throws Exception {
        VideoDetailsActiv details = playDownloaded(4000);
        details.findViewById(R.id.exo_cut).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("video length too short", ShadowToast.getTextOfLatestToast());
        assertNull(details.getSupportFragmentManager().findFragmentByTag("cut"));
        assertNull(details.videoCutFragment);
    }
}
