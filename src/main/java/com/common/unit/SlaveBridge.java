package com.common.unit;

/**
 * Hands the app's implementations to library code that cannot depend on the app. Until the app
 * registers its VPN agency, getBridgeManagerImpl() returns null and callers skip their work.
 */
public class SlaveBridge {

    private static final SlaveBridge INSTANCE = new SlaveBridge();

    private volatile BridgeManagerImpl bridgeManagerImpl;

    private SlaveBridge() {
    }

    public static SlaveBridge getInstance() {
        return INSTANCE;
    }

    public BridgeManagerImpl getBridgeManagerImpl() {
        return bridgeManagerImpl;
    }

    /**
     * Registers the app's VPN agency; null removes the registration.
     */
    public void setVPNAgencyImp(VPNAgencyInf vpnAgencyImp) {
        bridgeManagerImpl = vpnAgencyImp == null ? null : new BridgeManagerImpl(vpnAgencyImp);
    }

    public static class BridgeManagerImpl {
        private final VPNAgencyInf vpnAgencyImp;

        BridgeManagerImpl(VPNAgencyInf vpnAgencyImp) {
            this.vpnAgencyImp = vpnAgencyImp;
        }

        public VPNAgencyInf getVPNAgencyImp() {
            return vpnAgencyImp;
        }
    }
}
