/*
 * Runs the app from the launcher intent through to the main screen and prints what that screen
 * holds rather than asserting on it. The base URL from StandInServer.start() is stored under both
 * debug keys, and LoadingActivity is built from the launcher intent. The test then waits for a
 * sticky ForyouEvent and advances the clock 1.5 s so the loading screen starts its next activity.
 * MainActivity is built from that intent, and its feed, search bar, Shorts grid and "My" list are
 * printed in turn.
 */
package com.download.ytb.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.download.ytb.home.bean.EventbusEvents;
import com.download.ytb.home.bean.YtWebBaseBean;
import com.download.ytb.my.MyRecyclerAdapter;
import com.download.ytb.shorts.entity.VideoEntity;
import com.download.ytb.shorts.model.ShortsVideoDataManager;
import com.download.ytbgp.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.StandInServer;
import us.zaltemex.common.utils.MMKVUtils;

/**
 * The start command: runs the app from the launcher intent with the stand-in server, to the main
 * screen, and prints what it shows (mvn -o test -Dtest=StartAppTest).
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void start() throws Exception {
        String base = StandInServer.start();
        MMKVUtils.putString("v2mate_debug_server_key", base);
        MMKVUtils.putString("v2mate_debug_outside_key", base);
        System.out.println("stand-in server: " + base);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, launcher).setup().get();
        System.out.println("launcher -> " + loading.getClass().getName());
        // Polls at most 100 times with 50 ms sleeps, about 5 s, and stops early once the sticky
        // ForyouEvent is on the bus; a timeout is not a failure, and the run simply goes on.
        for (int i = 0; i < 100 && EventBus.getDefault().getStickyEvent(EventbusEvents.ForyouEvent.class) == null; i++) {
            Thread.sleep(50);
        }
        // Advances the paused main-thread clock by 1.5 s so delayed work posted there runs;
        // getNextStartedActivity then yields the intent LoadingActivity started during that time.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(loading).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("after 1.5 s -> " + main.getClass().getName());

        // The feed is read straight from the activity's field; null prints as none and skips the
        // per-video lines.
        EventbusEvents.ForyouEvent feed = main.foryouEvent;
        System.out.println("home feed: " + (feed == null ? "none" : feed.dataList.size() + " videos"));
        if (feed != null) {
            for (YtWebBaseBean.ItemBean item : feed.dataList) {
                System.out.println("  " + item.videoId + "  " + item.title + "  (" + item.length + ", " + item.shortViewCount + ")");
            }
        }
        TextView search = main.findViewById(R.id.tv_search);
        System.out.println("search bar: " + (search.getVisibility() == View.VISIBLE ? "shown, hint \"" + search.getHint() + "\"" : "hidden"));

        RecyclerView grid = main.findViewById(R.id.rv);
        // Waits up to about 5 s for ShortsVideoDataManager to hold random data, idling the main
        // looper on each turn so results posted to it are handled; the count is printed whether or
        // not the wait succeeded.
        for (int i = 0; i < 100 && ShortsVideoDataManager.getInstance().getRandomDatas().isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("Shorts tab: " + grid.getAdapter().getItemCount() + " shorts");
        for (VideoEntity v : ShortsVideoDataManager.getInstance().getRandomDatas()) {
            System.out.println("  " + v.getVideoId() + "  likes " + ShortsVideoDataManager.getInstance().formatFavoriteCount(v.getFavoriteCount()) + "  " + v.getCoverUrl());
        }
        RecyclerView my = main.findViewById(R.id.ytbstart_my_list);
        // The cast reads the count through MyRecyclerAdapter itself.
        System.out.println("\"My\" list (menu button): " + ((MyRecyclerAdapter) my.getAdapter()).getItemCount() + " entries");
        StandInServer.stop();
    }
}
