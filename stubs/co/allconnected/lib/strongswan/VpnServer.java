// Stand-in for the AllConnected strongSwan VPN SDK (co.allconnected.lib.strongswan): one VPN server and the
// credentials to reach it.
package co.allconnected.lib.strongswan;

public class VpnServer {
    public String host;
    public int port = 500;
    public String country;
    public String eapUser;
    public String eapPassword;
    public String account;
    public String password;
    public String diviceid;
    public String uid;
    /** Set by the app when this attempt was made on another server after a failure. */
    public boolean retry;
    /** How long the last connection took to come up, in ms. */
    public long delay;

    @Override
    public String toString() {
        return "VpnServer{" + host + ":" + port + ", " + country + ", retry=" + retry + "}";
    }
}
