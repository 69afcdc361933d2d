// Stand-in for the AllConnected strongSwan VPN SDK (co.allconnected.lib.strongswan): the VPN agent. It tunnels
// nothing: connect() moves through the steps a device VPN goes through (prepared, the system consent when
// VpnService asks for it, connecting, pre-connected, connected; an error for a server without a host or without
// credentials, or one whose gateway refuses the session) and disconnect() ends it, telling the listeners on the
// main thread. The session is opened and closed at the server's HTTP gateway (/vpn-gateway/connect|disconnect).
package co.allconnected.lib.strongswan;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnAgent {
    public static final int ERROR_NO_SERVER = 1;
    public static final int ERROR_AUTH_FAILED = 2;

    private static final int IDLE = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    /** The time the handshake takes here, before onPreConnected. */
    private static final long HANDSHAKE_MS = 300;

    private static VpnAgent instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<VpnListener> listeners = new CopyOnWriteArrayList<>();
    private volatile int state = IDLE;
    private VpnServer selectedServer;
    private VpnServer currentServer;
    private String vpnName;
    private PendingIntent configIntent;
    private long connectStartMs;

    private VpnAgent(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized VpnAgent getInstance(Context context) {
        if (instance == null) instance = new VpnAgent(context);
        return instance;
    }

    public void addVpnListener(VpnListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeVpnListener(VpnListener listener) {
        listeners.remove(listener);
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    public boolean isConnecting() {
        return state == CONNECTING;
    }

    public void setSelectedServer(VpnServer server) {
        this.selectedServer = server;
    }

    /** The name the system shows for the VPN. */
    public void setVpnName(String name) {
        this.vpnName = name;
    }

    /** What the system's VPN notification opens. */
    public void setConfigIntent(PendingIntent intent) {
        this.configIntent = intent;
    }

    /** Connects to the selected server unless a connection is up or under way. */
    public void connect(boolean reconnect) {
        if (state != IDLE) return;
        final VpnServer server = selectedServer != null ? selectedServer : new VpnServer();
        state = CONNECTING;
        currentServer = server;
        handler.post(() -> {
            if (state != CONNECTING || currentServer != server) return;
            for (VpnListener l : listeners) l.onPrepared();
            Intent consent = VpnService.prepare(context);
            if (consent != null) {
                state = IDLE;
                for (VpnListener l : listeners) l.onAuth(consent);
                return;
            }
            if (TextUtils.isEmpty(server.host)) {
                fail(server, ERROR_NO_SERVER, "no VPN server selected");
                return;
            }
            if (TextUtils.isEmpty(server.eapUser) && TextUtils.isEmpty(server.account)) {
                fail(server, ERROR_AUTH_FAILED, "no credentials for " + server.host);
                return;
            }
            connectStartMs = SystemClock.elapsedRealtime();
            for (VpnListener l : listeners) l.onConnecting(server);
            new Thread(() -> {
                String refused = gateway(server, "connect");
                handler.postDelayed(() -> {
                if (state != CONNECTING || currentServer != server) return;
                if (refused != null) {
                    fail(server, ERROR_AUTH_FAILED, refused);
                    return;
                }
                long wait = 0;
                for (VpnListener l : listeners) wait = Math.max(wait, l.onPreConnected(server));
                handler.postDelayed(() -> {
                    if (state != CONNECTING || currentServer != server) return;
                    state = CONNECTED;
                    server.delay = SystemClock.elapsedRealtime() - connectStartMs;
                    for (VpnListener l : listeners) l.onConnected(server);
                }, wait);
                }, HANDSHAKE_MS);
            }).start();
        });
    }

    /**
     * Tells the VPN gateway at the server's host and port (the stand-in server's /vpn-gateway) that a session
     * starts or ends, so that the server spends the user's time while connected. Answers why it refused, or null.
     */
    private static String gateway(VpnServer server, String action) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.host + ":" + server.port + "/vpn-gateway/"
                    + action + "?user=" + URLEncoder.encode(String.valueOf(server.eapUser), "UTF-8")
                    + "&password=" + URLEncoder.encode(String.valueOf(server.eapPassword), "UTF-8")).openConnection();
            int code = c.getResponseCode();
            c.disconnect();
            return code / 100 == 2 ? null : "the VPN gateway refused: HTTP " + code;
        } catch (IOException e) {
            return String.valueOf(e);
        }
    }

    private void fail(VpnServer server, int code, String message) {
        state = IDLE;
        currentServer = null;
        for (VpnListener l : listeners) l.onError(code, message, server);
    }

    /** Ends the connection, or the attempt under way; the listeners hear onDisconnected. */
    public void disconnect() {
        if (state == IDLE) return;
        final VpnServer server = currentServer;
        state = IDLE;
        currentServer = null;
        if (server != null) new Thread(() -> gateway(server, "disconnect")).start();
        handler.post(() -> {
            for (VpnListener l : listeners) l.onDisconnected(server);
        });
    }
}
