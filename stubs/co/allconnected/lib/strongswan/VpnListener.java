// Stand-in for the AllConnected strongSwan VPN SDK (co.allconnected.lib.strongswan): hears the steps of a VPN
// connection.
package co.allconnected.lib.strongswan;

import android.content.Intent;

public interface VpnListener {
    /** The agent has started a connection attempt. */
    void onPrepared();

    /** The user must allow the app to make a VPN: start this intent and call connect again when allowed. */
    void onAuth(Intent intent);

    void onConnecting(VpnServer server);

    /** The tunnel is about to come up; the answer is how many ms to wait before it does. */
    long onPreConnected(VpnServer server);

    void onConnected(VpnServer server);

    void onDisconnected(VpnServer server);

    void onError(int code, String message, VpnServer server);

    void onReconnect();

    boolean tryNextPort(int port, String proto);

    boolean tryNextServer(VpnServer server);
}
