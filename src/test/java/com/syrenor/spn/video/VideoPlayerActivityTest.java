package com.syrenor.spn.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrenor.spn.download.ui.utils.DownloadUtil;
import com.syrenor.videoplayer.R;
import com.syrenor.videoplayer.exo.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** D7: a finished video in the download list opens in the full-screen player, which plays it. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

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

    @Test
    public void downloadedVideoPlaysFullScreen() throws Exception {
        File video = File.createTempFile("finished", ".mp4");
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadUtil.INSTANCE.openDownloadItem(list, video.getPath(), false, "Finished clip");
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());

        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup().get();
        PlayerView view = find(player.getWindow().getDecorView());
        for (int i = 0; i < 100 && !view.getPlayer().isPlaying(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(view.getPlayer().isPlaying());
        assertEquals("Finished clip", ((TextView) view.findViewById(R.id.exo_title)).getText().toString());
    }
}
