package com.syrenor.spn.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.allconnected.lib.strongswan.VpnAgent;

import com.syrenor.spn.R;
import com.syrenor.spn.vpn.bean.VPNStateEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import us.zaltemex.common.app.BaseApp;
import us.zaltemex.common.utils.MMKVUtils;

/**
 * The VPN against the stand-in server: the browser (com.syrenor.spn.MainActivity) forwards the VPN
 * agent's events to VpnManager, the task screen earns time and connects.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnTest {

    private ActivityController<com.syrenor.spn.MainActivity> browser;
    private final List<ActivityController<VpnTaskActivity>> taskScreens = new ArrayList<>();
    private static long clockAtEnd = TimeUnit.DAYS.toMillis(1);

    @Before
    public void setUp() {
        MMKVUtils.putString("v2mate_debug_server_key", StandInServer.start());
        ShadowVpnService.setPrepareResult(null);   // the VPN consent is already given
        MMKVUtils.putBoolean("mmkv_key_need_show_download_button", true);   // the online switch that shows the URL bar's VPN entry
        // The click guards keep the last click's time across tests, while each test's clock
        // starts afresh: the clock goes on from where the last test left it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, clockAtEnd + 1000 - SystemClock.elapsedRealtime())));
        browser = Robolectric.buildActivity(com.syrenor.spn.MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        VpnManager.getInstance().disconnect(BaseApp.getContext());
        VpnManager.getInstance().clearVpnLists();
        idle(200);
        for (ActivityController<VpnTaskActivity> c : taskScreens) c.pause().stop().destroy();
        browser.pause().stop().destroy();
        StandInServer.stop();   // each test a fresh server, so a fresh user without earned time
        clockAtEnd = SystemClock.elapsedRealtime();
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the main looper, 100 ms of its clock a round, until the condition holds (network
     * replies arrive on other threads; the VPN handshake takes its time).
     */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Button taskButton(VpnTaskActivity task, int row) {
        RecyclerView rv = task.findViewById(R.id.rv);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        return rv.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btnClick);
    }

    /** Opens the task screen and claims the new-user reward: the server grants an hour. */
    private VpnTaskActivity taskScreenWithTime() {
        return taskScreenWithTime(new Intent(BaseApp.getContext(), VpnTaskActivity.class));
    }

    private VpnTaskActivity taskScreenWithTime(Intent intent) {
        ActivityController<VpnTaskActivity> controller = Robolectric.buildActivity(VpnTaskActivity.class, intent).setup();
        taskScreens.add(controller);
        VpnTaskActivity task = controller.get();
        await(() -> taskButton(task, 0).isEnabled());
        taskButton(task, 0).performClick();
        await(() -> "01:00:00".equals(((TextView) task.findViewById(R.id.tvVpnTimeRemain)).getText().toString()));
        return task;
    }

    /** A daily task earns time; claimed, its row turns to "Claimed" and can't be claimed again. */
    @Test
    public void dailyTaskEarnsTime() {
        // reached from the browser's URL bar (VpnLayout)
        browser.get().findViewById(R.id.url_layout).performClick();
        VpnTaskActivity task = taskScreenWithTime(shadowOf(browser.get()).getNextStartedActivity());
        assertEquals(3600, VpnTimeManager.getInstance().getTime());
        await(() -> !taskButton(task, 0).isEnabled());
        assertEquals(task.getString(R.string.vpn_claimed), taskButton(task, 0).getText().toString());
    }

    /** Connect with a server from vpn/info/get; the screen shows the connected state. */
    @Test
    public void connectShowsConnectedState() {
        VpnTaskActivity task = taskScreenWithTime();
        TextView btnConn = task.findViewById(R.id.btnConn);
        idle(600);   // past the fast-click guard
        btnConn.performClick();
        await(() -> VpnAgent.getInstance(task).isConnected());
        assertEquals(VPNStateEnum.CONNECTED, btnConn.getTag());
        assertEquals(task.getString(R.string.vpn_dis_conn), btnConn.getText().toString());
        assertTrue(VpnManager.getInstance().getVpnInfo().host_ip.startsWith("127.0.0.1"));
    }

    /** The countdown reaching 0 disconnects and the browser shows the no-time dialog. */
    @Test
    public void timeRunningOutDisconnectsAndShowsNoTimeDialog() {
        VpnTaskActivity task = taskScreenWithTime();
        idle(600);
        task.findViewById(R.id.btnConn).performClick();
        await(() -> VpnAgent.getInstance(task).isConnected());
        VpnTimeManager.getInstance().setTime(2);
        idle(2100);
        await(() -> !VpnAgent.getInstance(task).isConnected());
        assertTrue(ShadowDialog.getLatestDialog() instanceof VpnNoTimeDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A server that refuses the session makes an error; the browser offers to reconnect. */
    @Test
    public void errorOffersReconnect() {
        String port = MMKVUtils.getString("v2mate_debug_server_key", "").replaceAll(".*:(\\d+)/$", "$1");
        VpnManager.getInstance().setInfo("{\"map\":{\"eapuser\":\"nobody\",\"eappasswd\":\"wrong\"},"
                + "\"serlist\":[{\"host_ip\":\"127.0.0.1\",\"sort\":\"" + port + "\"},{\"host_ip\":\"127.0.0.1\",\"sort\":\"" + port + "\"}]}");
        VpnManager.getInstance().index = 0;   // the first of the two servers
        idle(600);
        VpnManager.getInstance().startVpn(BaseApp.getContext(), com.syrenor.spn.MainActivity.class, false);
        await(() -> ShadowDialog.getLatestDialog() instanceof VpnNoTimeDialog);
        VpnNoTimeDialog dialog = (VpnNoTimeDialog) ShadowDialog.getLatestDialog();
        Button reconnect = dialog.findViewById(R.id.btn);
        assertEquals(browser.get().getString(R.string.permission_need_dialog_pos), reconnect.getText().toString());
        idle(600);
        reconnect.performClick();
        assertEquals(1, VpnManager.getInstance().index);   // the retry goes to the next server
    }
}
