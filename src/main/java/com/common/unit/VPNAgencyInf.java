package com.common.unit;

import android.app.Activity;

import com.common.unit.net.DefaultRequestCallback;

/**
 * What the VPN screens need from the app: the VPN API calls, login and sharing. The app registers
 * its implementation through {@link SlaveBridge}.
 */
public interface VPNAgencyInf {

    void getVpnTastTime(DefaultRequestCallback mDefaultRequestCallback);

    void reportVpnTastTime(String text, DefaultRequestCallback mDefaultRequestCallback);

    void getVpnRemaindTime(DefaultRequestCallback mDefaultRequestCallback);

    void getVpnInfo(DefaultRequestCallback mDefaultRequestCallback);

    void login(Activity activity);

    boolean isLogin();

    void setLoginSuc(String from);

    void share(Activity activity, String title, String content, String url);
}
