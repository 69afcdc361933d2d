/*
 * Keeps one shared list of VPN servers parsed from a JSON response, a rotating index that picks
 * the current server, and a few connection-state flags. startVpn builds a VpnServer from the
 * selected entry and hands it to VpnAgent. When the list is empty, it first fetches server data
 * through the VPNAgencyInf obtained from SlaveBridge, and setInfo fills vpnLists. The connection
 * lifecycle methods (onConnecting through tryNextServer) update isConnecting and pass each event
 * on to every registered VpnConnectListener. setInfo must fill vpnLists before getVpnInfo can
 * return anything but null.
 */
package com.syrenor.spn.vpn;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import co.allconnected.lib.strongswan.VpnAgent;
import co.allconnected.lib.strongswan.VpnServer;

import com.syrenor.base.util.ClickUtil;
import com.syrenor.spn.R;
import com.common.unit.ALog;
import com.common.unit.SlaveBridge;
import com.common.unit.VPNAgencyInf;
import com.common.unit.net.SelfDefaultRequestCallback;
import com.common.unit.thread.LibTaskController;
import com.common.unit.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import us.zaltemex.common.app.BaseApp;
import us.zaltemex.common.utils.MMKVUtils;
import us.zaltemex.common.utils.StatUtils;

public class VpnManager {

    /**
     * Position of the selected server in vpnLists. startVpn can push it past the end, and
     * getVpnInfo wraps it back to 0 on the next read.
     */
    public int index;
    public boolean isDisconnect = false;
    public boolean isOnCreatTask = false;

    public boolean isOnResumeMain = false;
    /**
     * Set by onConnecting and cleared by onPreConnected, onConnected, onDisconnected and onError.
     * While it is true, startVpn ignores new requests.
     */
    public boolean isConnecting = false; //确定是否在连接


    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile VpnManager sInstance;
    /**
     * Only setInfo replaces the contents, and only when a response holds a non-empty serlist.
     * clearVpnLists empties it, which forces the next startVpn to fetch again.
     */
    private List<VpnInfo> vpnLists = new ArrayList<>();

    /**
     * The outer null check skips the lock once the instance exists. The inner check stops two
     * threads that both saw null from creating two instances.
     */
    public static VpnManager getInstance() {
        if (sInstance == null) {
            synchronized (VpnManager.class) {
                if (sInstance == null) {
                    sInstance = new VpnManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * JumpType is the activity class wrapped in the config PendingIntent. When changed_server is
     * true, the index moves on by one server. With 3 servers and index 2, index becomes 3, and
     * getVpnInfo wraps it to server 0.
     */
    public void startVpn(final Context context, Class<?> JumpType, boolean changed_server) {
        if (ClickUtil.isFastClick()){
            return;
        }
        // Cleared before the early returns, so even an ignored request undoes the flag set by
        // disconnect.
        isDisconnect = false;
        if (changed_server) {
            // Incremented before the connected check, so the rotation advances even when this call
            // then returns without connecting.
            index++;
        }
        // Returns without connecting while a session is active or in progress. The quick-click
        // check above has already dropped rapid repeats.
        if (VpnAgent.getInstance(context).isConnected() || isConnecting) {
            return;
        }

        Intent intent = new Intent(context, JumpType);
        // NEW_TASK is needed because the context passed in need not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The same VpnServer object is filled on both paths below. The fetch path fills it later,
        // inside the callback.
        VpnServer mVpnServer = new VpnServer();
        // A cached server list exists, so the code connects at once without any network request.
        if (vpnLists != null && vpnLists.size() > 0 && getVpnInfo() != null) {
            mVpnServer.host = getVpnInfo().host_ip;
            mVpnServer.eapUser = getVpnInfo().eapuser;
            mVpnServer.eapPassword = getVpnInfo().eappasswd;
            mVpnServer.account = getVpnInfo().account;
            mVpnServer.password = getVpnInfo().passwd;
            mVpnServer.country = getVpnInfo().country;
            mVpnServer.retry = changed_server;
            try {
                // The server's sort field is used as the port. If it is not numeric, port keeps
                // the value VpnServer gave it.
                mVpnServer.port = Integer.parseInt(getVpnInfo().sort);
            } catch (Exception e) {
            }
            mVpnServer.diviceid = StatUtils.getUserId(BaseApp.getApp());
            mVpnServer.uid = MMKVUtils.getString("mmkv_key_user_access_uid", "0");
            VpnAgent.getInstance(context).setSelectedServer(mVpnServer);
            VpnAgent.getInstance(context).setVpnName(BaseApp.getContext().getPackageName());
            VpnAgent.getInstance(context).setConfigIntent(PendingIntent.getActivity(context, 0, intent, 0));
            VpnAgent.getInstance(context).connect(false);
            return;
        }

        // No usable server is cached, so the list is fetched first and then filled in the same
        // way. If the bridge or agency is missing, requestVpnInfo returns without calling either
        // callback, and nothing further happens.
        requestVpnInfo(new SelfDefaultRequestCallback() {
            @Override
            public void onResponse(final String response) {
                // If the response has no serlist, the list stays empty and the check below skips
                // connecting, with no message to the user.
                setInfo(response);

                if (vpnLists != null && vpnLists.size() > 0 && getVpnInfo() != null) {
                    mVpnServer.host = getVpnInfo().host_ip;
                    mVpnServer.eapUser = getVpnInfo().eapuser;
                    mVpnServer.eapPassword = getVpnInfo().eappasswd;
                    mVpnServer.account = getVpnInfo().account;
                    mVpnServer.password = getVpnInfo().passwd;
                    mVpnServer.country = getVpnInfo().country;
                    mVpnServer.diviceid = StatUtils.getUserId(BaseApp.getApp());
                    mVpnServer.uid = MMKVUtils.getString("mmkv_key_user_access_uid", "");
                    mVpnServer.retry = changed_server;
                    try {
                        mVpnServer.port = Integer.parseInt(getVpnInfo().sort);
                    } catch (Exception e) {
                    }
                    VpnAgent.getInstance(context).setSelectedServer(mVpnServer);
                    VpnAgent.getInstance(context).setVpnName(BaseApp.getContext().getPackageName());
                    VpnAgent.getInstance(context).setConfigIntent(PendingIntent.getActivity(context, 0, intent, 0));
                    VpnAgent.getInstance(context).connect(false);
                }
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                // The failure toast is posted through LibTaskController instead of being shown
                // directly from the request callback.
                LibTaskController.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToastCenter(BaseApp.getContext(), BaseApp.getContext().getResources().getString(R.string.network_failed));
                    }
                });
            }
        });
    }

    /**
     * isDisconnect stays true until the next startVpn. This call also stops VpnTimeManager.
     */
    public void disconnect(Context context) {
        isDisconnect = true;
        VpnAgent.getInstance(context).disconnect();
        VpnTimeManager.getInstance().stop();
    }

    /**
     * Emptying the list makes the next startVpn fetch fresh server data before connecting.
     */
    public void clearVpnLists() {
        if (vpnLists != null) {
            vpnLists.clear();
        }
    }

    /**
     * Returns null when the list is null or empty. With one entry it forces index to 0. With
     * several, it resets index to 0 when it has reached size, for example size 3 with index 3
     * gives entry 0. This method writes index as well as reading it.
     */
    public VpnInfo getVpnInfo() {
        VpnInfo vpnInfo = null;
        //不轮询状态
        if (vpnLists != null && vpnLists.size() == 1) {
            index = 0;
            vpnInfo = vpnLists.get(0);
        }

        if (vpnLists != null && vpnLists.size() > 1) {
            if (index >= vpnLists.size()) {
                index = 0;
            }
            vpnInfo = vpnLists.get(index);
        }
        return vpnInfo;
    }

    /**
     * Returns without calling requestCallback when the bridge manager or its agency is missing.
     * Exceptions are only printed.
     */
    public void requestVpnInfo(SelfDefaultRequestCallback requestCallback) {
        try {
            if (SlaveBridge.getInstance().getBridgeManagerImpl() == null) return;
            VPNAgencyInf vpnAgencyImpl = SlaveBridge.getInstance().getBridgeManagerImpl().getVPNAgencyImp();
            if (vpnAgencyImpl == null) return;
            vpnAgencyImpl.getVpnInfo(requestCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches server data and stores it through setInfo. Failures are ignored and the existing
     * list is kept.
     */
    public void requestVpnInfo() {
        try {
            if (SlaveBridge.getInstance().getBridgeManagerImpl() == null) return;
            VPNAgencyInf vpnAgencyImpl = SlaveBridge.getInstance().getBridgeManagerImpl().getVPNAgencyImp();
            if (vpnAgencyImpl == null) return;
            vpnAgencyImpl.getVpnInfo(new SelfDefaultRequestCallback() {
                @Override
                public void onResponse(String response) {
                    setInfo(response);
                }

                @Override
                public void onFailure(int errCode, String errMsg) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects an object whose "map" holds shared credentials and whose "serlist" array holds one
     * object per server. optString gives "" for missing keys, so absent fields become empty
     * strings. The old list is cleared only when serlist has at least one element; an empty or
     * missing serlist keeps the previous servers. index is not reset here, so getVpnInfo wraps it
     * if the new list is shorter.
     */
    public void setInfo(String response) {
        if (!TextUtils.isEmpty(response)) {
            try {
                ALog.d("vpn", "setvpninfo" + "response length " + response.length());
            JSONObject object = new JSONObject(response);
                JSONObject mapObj = object.optJSONObject("map");
                String account = "";
                String eappasswd = "";
                String eapuser = "";
                String passwd = "";

                // Without a map object, every entry gets empty credentials.
                if (mapObj != null) {
                    account = mapObj.optString("account");
                    eappasswd = mapObj.optString("eappasswd");
                    eapuser = mapObj.optString("eapuser");
                    passwd = mapObj.optString("passwd");
                }

                JSONArray serlistObj = object.optJSONArray("serlist");
                if (serlistObj != null && serlistObj.length() > 0) {
                    // If a later element is not a JSONObject, the cast throws into the catch. The
                    // list then holds only the entries added before that element.
                    vpnLists.clear();
                    for (int i = 0; i < serlistObj.length(); i++) {
                        VpnInfo vpnInfo = new VpnInfo();

                        vpnInfo.account = account;
                        vpnInfo.eappasswd = eappasswd;
                        vpnInfo.eapuser = eapuser;
                        vpnInfo.passwd = passwd;

                        vpnInfo.city = ((JSONObject) serlistObj.get(i)).optString("city");
                        vpnInfo.host_ip = ((JSONObject) serlistObj.get(i)).optString("host_ip");
                        vpnInfo.server_load = ((JSONObject) serlistObj.get(i)).optString("server_load");
                        vpnInfo.sort = ((JSONObject) serlistObj.get(i)).optString("sort");
                        vpnInfo.country = ((JSONObject) serlistObj.get(i)).optString("country");
                        vpnInfo.service_type = ((JSONObject) serlistObj.get(i)).optString("service_type");
                        vpnLists.add(vpnInfo);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A ConcurrentHashMap lets listeners be added or removed while a dispatch loop walks keySet,
     * without ConcurrentModificationException. Registering the same listener again only replaces
     * its tag, so each listener is notified once per event. Notification order is unspecified.
     */
    private final Map<VpnConnectListener, String> mObservers = new ConcurrentHashMap<>();

    public void addVpnConnectMonitorListener(VpnConnectListener listener, String tag) {
        mObservers.put(listener, tag);
    }

    public void removeVpnConnectMonitorListener(VpnConnectListener listener) {
        mObservers.remove(listener);
    }

    public void onPrepared() {
        // Passes the event on to every registered listener; the sibling methods below do the same.
        for(VpnConnectListener listener : mObservers.keySet()) {
            listener.onPrepared();
        }
    }

    public void onAuth(Intent intent) {
        for(VpnConnectListener listener : mObservers.keySet()) {
            listener.onAuth(intent);
        }
    }


    public void onConnecting(VpnServer server) {
        // The flag is set before listeners run, so they see the connecting state.
        isConnecting = true;
        for(VpnConnectListener listener : mObservers.keySet()) {
            listener.onConnecting(server);
        }
    }

    public long onPreConnected(VpnServer server) {
        isConnecting = false;
        for(VpnConnectListener listener : mObservers.keySet()) {
            listener.onPreConnected(server);
        }
        // Returns the constant 1 whatever the listeners do.
        return 1;
    }

    public void onConnected(VpnServer server) {
        isConnecting = false;
        for(VpnConnectListener listener : mObservers.keySet()) {
            listener.onConnected(server);
        }
    }

    public void onDisconnected(VpnServer server) {
        isConnecting = false;
        for(VpnConnectListener listener : mObservers.keySet()) {
            listener.onDisconnected(server);
        }
    }

    public void onError(int code, String msg, VpnServer server) {
        isConnecting = false;
        for(VpnConnectListener listener : mObservers.keySet()) {
            listener.onError(code, msg, server);
        }
    }

    public void onReconnect() {
        for(VpnConnectListener listener : mObservers.keySet()) {
            listener.onReconnect();
        }
    }

    public void tryNextPort(int current, String server_address) {
        for(VpnConnectListener listener : mObservers.keySet()) {
            listener.tryNextPort(current, server_address);
        }
    }

    public boolean tryNextServer(VpnServer server) {
        for(VpnConnectListener listener : mObservers.keySet()) {
            listener.tryNextServer(server);
        }
        // Always returns true after notifying listeners.
        return true;
    }

    /**
     * 是不是需要显示vpncloud
     */
    public boolean isVpnCloudOpen() {
        // True only when the download-button flag is stored as true (default false) and the
        // show-VPN flag is true (default true).
        if (!MMKVUtils.getBoolean("mmkv_key_need_show_download_button", false)) {
            return false;
        }
        if (!MMKVUtils.getBoolean("mmkv_key_need_show_vpn", true)) {
            return false;
        }
        return true;
    }
}
