/*
 * Tests VpnManager's retry path against StandInServer. A listener on the shared VpnAgent records
 * each server it connects to and each error message. setInfo supplies three gateway entries that
 * share one host and port but differ by country, so the country shows which entry was picked.
 * After startVpn, the loop runs real time and main-looper time together until the first error
 * arrives, or until 200 rounds have passed.
 */
package com.syrenor.spn.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import co.allconnected.lib.strongswan.VpnAgent;
import co.allconnected.lib.strongswan.VpnListener;
import co.allconnected.lib.strongswan.VpnServer;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VpnManagerTest {

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /**
     * A retry moves to the next server of the list, marked as a retry; a gateway that refuses the
     * credentials ends the attempt with an error.
     */
    @Test
    public void retryRotatesToTheNextServerAndARefusalIsAnError() throws Exception {
        String port = StandInServer.start().replaceAll(".*:(\\d+)/$", "$1");
        Context context = RuntimeEnvironment.getApplication();
        ShadowVpnService.setPrepareResult(null);   // the VPN consent is already given
        List<VpnServer> connecting = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        // Only onConnecting and onError record anything; the other callbacks are empty or return
        // fixed values.
        VpnAgent.getInstance(context).addVpnListener(new VpnListener() {
            public void onPrepared() { }
            public void onAuth(Intent intent) { }
            public void onConnecting(VpnServer server) { connecting.add(server); }
            public long onPreConnected(VpnServer server) { return 0; }
            public void onConnected(VpnServer server) { }
            public void onDisconnected(VpnServer server) { }
            public void onError(int code, String message, VpnServer server) { errors.add(message); }
            public void onReconnect() { }
            public boolean tryNextPort(int port, String proto) { return false; }
            public boolean tryNextServer(VpnServer server) { return false; }
        });
        VpnManager manager = VpnManager.getInstance();
        // Each entry's "sort" field carries the server port, and that value is checked against the
        // connecting server's port below.
        manager.setInfo("{\"map\":{\"eapuser\":\"nobody\",\"eappasswd\":\"wrong\"},\"serlist\":["
                + "{\"host_ip\":\"127.0.0.1\",\"sort\":\"" + port + "\",\"country\":\"DE\"},"
                + "{\"host_ip\":\"127.0.0.1\",\"sort\":\"" + port + "\",\"country\":\"SG\"},"
                + "{\"host_ip\":\"127.0.0.1\",\"sort\":\"" + port + "\",\"country\":\"US\"}]}");

        // With true, the asserts below expect the first connect to go to the second entry, SG,
        // marked as a retry.
        manager.startVpn(context, Activity.class, true);
        // Each round sleeps 20 ms of real time for the network threads and advances the looper by
        // 100 ms, stopping at the first error; that is at most about 4 s of real time.
        for (int i = 0; i < 200 && errors.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }

        // Exactly one connect means the refusal did not cause a further rotation to US.
        assertEquals(1, connecting.size());
        assertEquals("SG", connecting.get(0).country);
        assertTrue(connecting.get(0).retry);
        assertEquals(Integer.parseInt(port), connecting.get(0).port);
        assertEquals(1, errors.size());
        // Passing the message as the assertion text shows the actual error if it lacks "401".
        assertTrue(errors.get(0), errors.get(0).contains("401"));
        // The refusal leaves the agent disconnected.
        assertTrue(!VpnAgent.getInstance(context).isConnected());
    }
}
