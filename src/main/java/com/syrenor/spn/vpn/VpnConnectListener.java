package com.syrenor.spn.vpn;

import android.content.Intent;

import co.allconnected.lib.strongswan.VpnServer;

/**
 * Hears the VPN connection events that VpnManager passes on from the VPN agent.
 */
public interface VpnConnectListener {

    void onPrepared();

    void onAuth(Intent intent);

    void onConnecting(VpnServer server);

    long onPreConnected(VpnServer server);

    void onConnected(VpnServer server);

    void onDisconnected(VpnServer server);

    void onError(int code, String msg, VpnServer server);

    void onReconnect();

    boolean tryNextPort(int port, String host);

    boolean tryNextServer(VpnServer server);
}
