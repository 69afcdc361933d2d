/*
 * Fills the VPNAgencyInf contract by forwarding each call to app-side helpers. The time and info
 * requests go to BaseHttp with the caller's callback, login state goes through the LoginUtils
 * singleton, and sharing goes through a single ShareHelper. setLoginSuc reloads login state and
 * then broadcasts a LoginEvent on the event bus.
 */
package com.download.ytb.vpn;

import android.app.Activity;

import com.common.unit.VPNAgencyInf;
import com.common.unit.net.DefaultRequestCallback;
import com.common.unit.util.EventbusUtils;
import com.common.unit.util.MLogUtil;
import com.download.ytb.home.bean.EventbusEvents;
import com.download.ytb.login.LoginUtils;
import com.download.ytb.net.BaseHttp;
import com.download.ytb.share.overseashare.ShareHelper;

/**
 * @Description: vpn实现类
 */
public class VPNAgencyImp implements VPNAgencyInf {
    /**
     * Created on the first share call and reused for every later one.
     */
    private ShareHelper shareHelper;

    @Override
    public void getVpnTastTime(DefaultRequestCallback mDefaultRequestCallback) {
        BaseHttp.getVpnTastTime(mDefaultRequestCallback);
    }

    @Override
    public void reportVpnTastTime(String text, DefaultRequestCallback mDefaultRequestCallback) {
        BaseHttp.reportTastTime(text, mDefaultRequestCallback);
    }

    @Override
    public void getVpnRemaindTime(DefaultRequestCallback mDefaultRequestCallback) {
        BaseHttp.getVpnremainTime(mDefaultRequestCallback);
    }

    @Override
    public void getVpnInfo(DefaultRequestCallback mDefaultRequestCallback) {
        BaseHttp.getVpnInfo(mDefaultRequestCallback);
    }

    @Override
    public void login(Activity activity) {
        // A null activity makes login a no-op instead of starting the flow.
        if (activity == null) {
            return;
        }
        LoginUtils.getInstance().loginYouTuBe(activity);
    }

    @Override
    public boolean isLogin() {
        return LoginUtils.getInstance().isLogin();
    }

    @Override
    public void setLoginSuc(String from) {
        MLogUtil.d("mtest", "VPNAgencyImp setLoginSuc  ");
        // init runs before the event is posted, so subscribers handle the event after login state
        // has been reloaded.
        LoginUtils.getInstance().init();
        EventbusEvents.LoginEvent loginEvent = new EventbusEvents.LoginEvent();
        // The caller's origin tag is passed through unchanged, so subscribers can tell which flow
        // finished the login.
        loginEvent.from = from;
        EventbusUtils.post(loginEvent);
    }

    @Override
    public void share(Activity activity, String title, String content, String url) {
        if (shareHelper == null) {
            shareHelper = new ShareHelper();
        }
        shareHelper.share(activity, title, content, url);
    }
}
