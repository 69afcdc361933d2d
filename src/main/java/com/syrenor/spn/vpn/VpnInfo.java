/*
 * Plain data holder for one VPN server: login and EAP credentials, host, location, type, sort and
 * load.
 */
package com.syrenor.spn.vpn;

public class VpnInfo {
    public String account;
    public String passwd;
    public String eapuser;
    public String eappasswd;
    public String host_ip;
    public String country;
    public String city;
    public String service_type;
    public String sort;
    public String server_load;
}
