package com.syrenor.spn.vpn.bean;

/**
 * The states the VPN task screen shows on its connect button.
 */
public enum VPNStateEnum {
    DIS_CONNECTED, CONNECTING, CONNECTED, ERROR
}
