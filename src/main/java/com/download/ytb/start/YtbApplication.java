package com.download.ytb.start;

import us.zaltemex.common.app.BaseApp;

/**
 * The application (android:name in the manifest). getApp()/getContext() come from BaseApp; the
 * start-up runs only what the app's code expects at start.
 */
public class YtbApplication extends BaseApp {

    @Override
    protected void syncInitByProcess(String process) {
        com.syrenor.spn.MainApplication main = new com.syrenor.spn.MainApplication();
        com.syrenor.spn.Global.INSTANCE.setInternalContext(main);
        main.init(this);   // sets Global.appContext; the rest runs in the UI process only
        com.common.unit.FlurryUtil.init(this);
        com.common.unit.SlaveBridge.getInstance().setVPNAgencyImp(new com.download.ytb.vpn.VPNAgencyImp());
    }

    @Override
    protected void asyncInitByProcess(String process) {
    }
}
