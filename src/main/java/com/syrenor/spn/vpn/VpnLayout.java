/*
 * A toolbar view that shows VPN state: an icon, a loading animation while connecting, and the
 * elapsed connection time. Clicking it opens VpnTaskActivity. On attach it registers with
 * VpnManager for connection events and with VpnTimeManager for time ticks, and it unregisters on
 * detach. Two MMKV flags decide whether it is inflated at all.
 */
package com.syrenor.spn.vpn;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.allconnected.lib.strongswan.VpnAgent;
import co.allconnected.lib.strongswan.VpnServer;

import com.airbnb.lottie.LottieAnimationView;
import com.syrenor.spn.R;
import com.common.unit.ALog;
import com.common.unit.FlurryUtil;

import java.util.HashMap;
import java.util.Map;

import us.zaltemex.common.utils.MMKVUtils;

public class VpnLayout extends RelativeLayout implements ITimeListener, VpnConnectListener {

    private View view;
    private TextView url_bar_vpntime;
    private ImageView url_bar_img;
    private LottieAnimationView url_bar_vpn_anim;
    private Context mContext;
    private RelativeLayout url_layout;
    /**
     * Last reported state, sent with the vpn_click event. It is "" until a callback sets
     * "connecting", "connected" or "disconect".
     */
    String statu = "";

    /**
     * Any exception from initView is swallowed, leaving the view with whatever visibility was set
     * before the failure.
     */
    public VpnLayout(Context context) {
        super(context);
        try {
            initView(context);
        } catch (Exception e) {

        }
    }

    public VpnLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            initView(context);
        } catch (Exception e) {

        }
    }


    private void initView(Context context) {
        mContext = context;
        //不需要显示时直接隐藏。
        if (!MMKVUtils.getBoolean("mmkv_key_need_show_download_button", false)) {
            setVisibility(GONE);
            return;
        }

        if (!MMKVUtils.getBoolean("mmkv_key_need_show_vpn", true)) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            view = inflate(context, R.layout.vpn_enter_layout, this);
            url_layout = view.findViewById(R.id.url_layout);
            url_bar_img = view.findViewById(R.id.url_bar_img);
            // If the VPN is already connected when the view is built, the timer is started and the
            // connected icon is shown.
            if (VpnAgent.getInstance(context).isConnected()) {
                VpnTimeManager.getInstance().start();
                url_bar_img.setImageResource(R.drawable.ic_icon__vpn_connect);
            } else {
                url_bar_img.setImageResource(R.drawable.ic_icon__vpn);
            }
            url_bar_vpntime = view.findViewById(R.id.url_bar_vpntime);
            url_bar_vpn_anim = view.findViewById(R.id.url_bar_vpn_anim);
            url_layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ALog.d("vpn", "setOnClickListener ");
                    startVpn();
                    Map<String, String> map = new HashMap<>();
                    map.put("state", statu);
                    FlurryUtil.logEvent("vpn_click", map);
                }
            });
        }
    }

    /**
     * Replaces the icon with the "loading.json" animation while a connection is in progress.
     */
    public void playanime() {
        if (url_bar_vpn_anim != null) {
            url_bar_vpn_anim.setAnimation("loading.json");
            url_bar_vpn_anim.playAnimation();
            url_bar_vpn_anim.setVisibility(View.VISIBLE);
        }
        if (url_bar_img != null)
            url_bar_img.setVisibility(View.GONE);
    }

    /**
     * Stops the animation and brings back the icon. On a connection it starts VpnTimeManager so
     * time updates begin to arrive.
     */
    public void cancleanime(boolean isConnect) {
        if (url_bar_vpn_anim != null) {
            url_bar_vpn_anim.cancelAnimation();
            url_bar_vpn_anim.setVisibility(View.GONE);
        }
        if (url_bar_img != null) {
            url_bar_img.setVisibility(View.VISIBLE);
            if (isConnect) {
                VpnTimeManager.getInstance().start();
                url_bar_img.setImageResource(R.drawable.ic_icon__vpn_connect);
            } else
                url_bar_img.setImageResource(R.drawable.ic_icon__vpn);
        }
    }

    @Override
    public void onTimeChange(int min, int sec) {

    }

    @Override
    public void onTimeChangeStr(String val) {
        ALog.d("vpn", "VpnAgent.getInstance(mContext).isConnected() " + VpnAgent.getInstance(mContext).isConnected());
        // Only updates the text when the layout was inflated.
        if (url_bar_vpntime != null)
            url_bar_vpntime.setText(val);
    }


    @Override
    protected void onAttachedToWindow() {
        ALog.d("vpn", "onAttachedToWindow ");
        super.onAttachedToWindow();
        // Registering on attach and removing on detach keeps callbacks from reaching a view that
        // is off screen.
        VpnManager.getInstance().addVpnConnectMonitorListener(this, "");
        VpnTimeManager.getInstance().addTimeMonitorListener(this, "");
    }

    @Override
    protected void onDetachedFromWindow() {
        ALog.d("vpn", "onDetachedFromWindow ");
        super.onDetachedFromWindow();
        VpnManager.getInstance().removeVpnConnectMonitorListener(this);
        VpnTimeManager.getInstance().removeTimeMonitorListener(this);
    }


    @Override
    public void onPrepared() {
        ALog.d("vpn", "onPrepared() ");
    }

    @Override
    public void onAuth(Intent intent) {
        ALog.d("vpn", "onAuth " + intent);
    }

    /**
     * Connecting, reconnect and retry callbacks all show the loading animation.
     */
    @Override
    public void onConnecting(VpnServer server) {
        playanime();
        statu = "connecting";
        ALog.d("vpn", "onConnecting " + server.host);
    }

    @Override
    public long onPreConnected(VpnServer server) {
        ALog.d("vpn", "onPreConnected " + server.host);
        return 0;
    }

    @Override
    public void onConnected(VpnServer server) {
        cancleanime(true);
        ALog.d("vpn", "onConnected " + server.delay);
        statu = "connected";

    }

    @Override
    public void onDisconnected(VpnServer server) {
        ALog.d("vpn", "onDisconnected " + server.delay);
        cancleanime(false);
        VpnTimeManager.getInstance().stop();
        statu = "disconect";
        ALog.d("vpn", "onDisconnected isDisconnect" + !VpnManager.getInstance().isDisconnect);
    }

    @Override
    public void onError(int errCode, String errMsg, VpnServer server) {
        ALog.d("vpn", "onError " + errMsg);
        cancleanime(false);
        statu = "disconect";

    }

    @Override
    public void onReconnect() {
        ALog.d("vpn", "onReconnect ");
        playanime();
    }

    @Override
    public boolean tryNextPort(int errCode, String errMsg) {
        ALog.d("vpn", "tryNextPort ");
        playanime();
        return false;
    }

    @Override
    public boolean tryNextServer(VpnServer server) {
        ALog.d("vpn", "tryNextServer ");
        playanime();
        return false;
    }


    /**
     * Uses the constructor's context without FLAG_ACTIVITY_NEW_TASK, which works when that context
     * is an Activity.
     */
    private void startVpn() {
        ALog.d("vpn", "startVpn ");
        Intent intent = new Intent(mContext, VpnTaskActivity.class);
        mContext.startActivity(intent);
    }

}
