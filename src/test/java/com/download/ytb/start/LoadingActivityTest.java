package com.download.ytb.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.download.ytb.home.bean.EventbusEvents;
import com.download.ytbgp.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import us.zaltemex.common.utils.MMKVUtils;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /** EventBus outlives the test: drop the feed an earlier start (StartAppTest) left sticky, so the wait sees this one's. */
    @Before
    public void dropOldFeed() {
        EventBus.getDefault().removeStickyEvent(EventbusEvents.ForyouEvent.class);
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The launcher intent opens LoadingActivity; it posts the home feed of the (stand-in) feed
     * server as a sticky ForyouEvent, loads the online switches, and after 1.5 s hands over to
     * the main screen, which keeps the feed and shows the home with the search bar the switch
     * turned on.
     */
    @Test
    public void launcherLeadsToTheMainScreenWithTheFeed() throws Exception {
        String base = StandInServer.start();
        MMKVUtils.putString("v2mate_debug_server_key", base);
        MMKVUtils.putString("v2mate_debug_outside_key", base);
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(LoadingActivity.class.getName(), found.activityInfo.name);

        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, launcher).setup().get();
        waitUntil(() -> EventBus.getDefault().getStickyEvent(EventbusEvents.ForyouEvent.class) != null
                && MMKVUtils.getBoolean("mmkv_key_need_show_download_button", false));
        EventbusEvents.ForyouEvent feed = EventBus.getDefault().getStickyEvent(EventbusEvents.ForyouEvent.class);
        assertTrue(feed.isUpdate);
        assertFalse(feed.dataList.isEmpty());
        assertTrue(feed.dataList.get(0).videoId.length() > 0);

        assertEquals(null, shadowOf(loading).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(loading.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(feed, main.foryouEvent);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_search).getVisibility());
    }

    /** Leaving the splash screen (back) before its 1.5 s are up opens no main screen. */
    @Test
    public void leavingTheSplashEarlyOpensNothing() {
        String base = StandInServer.start();
        MMKVUtils.putString("v2mate_debug_server_key", base);
        MMKVUtils.putString("v2mate_debug_outside_key", base);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().pause().stop().destroy().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(null, shadowOf(loading).getNextStartedActivity());
    }
}
