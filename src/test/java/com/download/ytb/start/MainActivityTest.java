/*
 * Robolectric tests of the main screen that build MainActivity through its full lifecycle and
 * drive it through its views. Before each test, the base URL returned by StandInServer.start() is
 * stored in MMKV, so it is already in place when the activity is created. The server is stopped
 * once, after the whole class. The drawer test relies on settle to carry the drawer's opening
 * animation to its end before it reads the drawer state.
 */
package com.download.ytb.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.download.ytb.home.bean.EventbusEvents;
import com.download.ytb.my.PrivacyPolicyActivity;
import com.download.ytbgp.R;
import com.common.unit.util.EventbusUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;
import us.zaltemex.common.utils.MMKVUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void pointAtStandIn() {
        MMKVUtils.putString("v2mate_debug_outside_key", StandInServer.start());
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /**
     * Steps the paused main looper forward 40 times by 20 ms, 800 ms of clock time in all, and
     * calls computeScroll by hand after each step, because computeScroll is what moves the
     * drawer's scroller along with the clock.
     */
    private static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    /**
     * The home menu button opens the "My" list in the drawer; a row opens its screen.
     */
    @Test
    public void menuOpensMyListAndItsScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = activity.findViewById(R.id.ytbstart_drawer_layout);
        // The drawer starts closed, so the later isDrawerOpen check shows that the menu click is
        // what opened it.
        assertTrue(!drawer.isDrawerOpen(GravityCompat.START));

        activity.findViewById(R.id.iv_menu).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        RecyclerView list = activity.findViewById(R.id.ytbstart_my_list);
        // Measuring and laying out the list by hand creates its row views;
        // findViewHolderForAdapterPosition(0) finds only rows that have been laid out, and would
        // otherwise return null.
        list.measure(0, 0);
        list.layout(0, 0, 800, 2000);
        assertTrue(list.getAdapter().getItemCount() > 0);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // getNextStartedActivity returns the intent that the row click asked to start; no activity
        // actually opens in this test.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * The home search bar follows the online switch mmkv_key_need_show_download_button: hidden
     * by default, shown once the switch turns on and GoogleMainYtbShow is posted.
     */
    @Test
    public void searchBarFollowsTheOnlineSwitch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.tv_search).getVisibility());

        // The switch is written before the event is posted, so whatever handles GoogleMainYtbShow
        // reads the new value; idling the main looper afterwards runs any work the post queued
        // there before visibility is read.
        MMKVUtils.putBoolean("mmkv_key_need_show_download_button", true);
        EventbusUtils.post(new EventbusEvents.GoogleMainYtbShow());
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_search).getVisibility());
    }
}
