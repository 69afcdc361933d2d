/*
 * Loads MainActivity against StandInServer and checks the Shorts grid on the home screen: the feed
 * list in ShortsVideoDataManager grows by one page, the adapter mirrors it, a like on a grid cell
 * updates its item, and a pull on the SmartRefreshLayout replaces the list with a fresh page.
 * waitUntil polls the main looper while the network calls finish, and drag fakes the pull gesture
 * with raw touch events.
 */
package com.download.ytb.shorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.download.ytb.shorts.entity.VideoEntity;
import com.download.ytb.shorts.model.ShortsVideoDataManager;
import com.download.ytb.start.MainActivity;
import com.download.ytbgp.R;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import us.zaltemex.common.utils.MMKVUtils;

@RunWith(RobolectricTestRunner.class)
public class ShortsFragmentTest {

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /**
     * Up to 200 rounds of an idle plus a 50 ms sleep; the test fails by assertion if the condition
     * is still false.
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
     * Sends down, two moves to half and then full distance, and up, all at the same x, so the
     * layout sees one downward drag of dy pixels.
     */
    private static void drag(SmartRefreshLayout layout, float dy) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0);
        layout.dispatchTouchEvent(down);
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 100, 100 + dy / 2, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, 100, 100 + dy, 0));
        MotionEvent up = MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100 + dy, 0);
        layout.dispatchTouchEvent(up);
    }

    /**
     * The home's Shorts tab fills its grid with the feed of the shorts server (covers from the
     * same server); a like is kept on the item; pulling down loads a fresh page in place of
     * the old ones.
     */
    @Test
    public void gridFillsFromTheServerAndRefreshes() throws Exception {
        String base = StandInServer.start();
        MMKVUtils.putString("v2mate_debug_outside_key", base);
        // The feed list is shared and may hold items from earlier tests, so growth is measured
        // from its size now.
        List<VideoEntity> feed = ShortsVideoDataManager.getInstance().getRandomDatas();
        int before = feed.size();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.rv);
        waitUntil(() -> feed.size() >= before + 10);
        // Waits a little longer and idles again so a second page, if one came, would be counted by
        // the exact check below.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();

        // one page of the server's shorts feed (10 ids), each shown once
        assertEquals(before + 10, feed.size());
        assertEquals(feed.size(), grid.getAdapter().getItemCount());
        // Covers are served from the same server base, shown by the prefix of the first new item.
        assertTrue(feed.get(before).getCoverUrl().startsWith(base + "tiktok.fail/thumbs/jpg/"));

        // Laid out by hand so position 0 has a view holder to click.
        grid.measure(0, 0);
        grid.layout(0, 0, 800, 2000);
        VideoEntity first = feed.get(0);
        long likes = first.getFavoriteCount();
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.video_like).performClick();
        assertTrue(first.isFavorite());
        assertEquals(likes + 1, first.getFavoriteCount());

        SmartRefreshLayout refresh = activity.findViewById(R.id.smartRefreshLayout);
        // A 1200 px drag must put the layout into Refreshing right after the gesture.
        drag(refresh, 1200);
        assertEquals(RefreshState.Refreshing, refresh.getState());
        waitUntil(() -> refresh.getState() == RefreshState.None);
        // After the refresh the list holds exactly one page of 10 items, so the older items were
        // replaced, not appended.
        assertEquals(10, feed.size());
        assertEquals(10, grid.getAdapter().getItemCount());
    }
}
