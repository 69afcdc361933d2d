/*
 * Counts down the remaining VPN time once a second and shares it with registered listeners. The
 * seconds left are kept in MMKV under KEY_AVAILVALETIME, so the countdown runnable,
 * setTime/getTime and the server reply handled in requestVpnRemaindInfo all read and write the
 * same stored value. start() only runs the countdown while the show flag is on and the VpnAgent
 * reports a connection. stop() pauses it, and destroy() also drops the Handler, which start()
 * later rebuilds. Each tick and each server reply reaches every listener twice: once as raw
 * seconds with a source code (1 for a tick, 2 for the server) and once formatted by getDate.
 */
package com.syrenor.spn.vpn;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import co.allconnected.lib.strongswan.VpnAgent;

import com.common.unit.ALog;
import com.common.unit.SlaveBridge;
import com.common.unit.VPNAgencyInf;
import com.common.unit.net.SelfDefaultRequestCallback;
import com.common.unit.thread.LibTaskController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import us.zaltemex.common.app.BaseApp;
import us.zaltemex.common.utils.MMKVUtils;

public class VpnTimeManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance
     * to another thread.
     */
    private static volatile VpnTimeManager sInstance;
    /**
     * Built with no Looper argument, so it posts to the looper of the thread that first created
     * the singleton, or of the thread that calls start() after destroy().
     */
    private Handler mHandler = new Handler();
    /**
     * Concurrent map, so listeners can be added or removed while notifyAllStateChange iterates
     * without a ConcurrentModificationException. Only the keys are used here, and the value is the
     * caller's comeFrom tag.
     */
    private final Map<ITimeListener, String> mObservers = new ConcurrentHashMap<>();
    public final String KEY_AVAILVALETIME = "key_availabletime";
    int mCount = 0;
    /**
     * One countdown tick: it reads the stored seconds, takes one off, notifies listeners, and
     * re-posts itself only while time remains.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            // Re-read from storage on every tick, so a setTime from a server reply takes effect on
            // the next tick.
            int seconds = getTime();
            seconds--;
            if (seconds > 0) {
                notifyAllStateChange(seconds, 1);
            } else {
                notifyAllStateChange(0, 1);
            }
            // When the count reaches 0 no new tick is posted, so the loop ends by itself; for
            // example a stored 1 becomes 0, listeners get 0 and no tick follows.
            if (seconds > 0) {
                mHandler.postDelayed(this, 1000);
            }
            // Written back after notifying; when the stored value was 0, the tick writes -1.
            MMKVUtils.putInt(KEY_AVAILVALETIME,seconds);
        }
    };

    /**
     * Only stores the value; listeners hear of it on the next tick or through an explicit
     * notifyAllStateChange.
     */
    public void setTime(int time) {
        ALog.d("vpn", "setvpntime setTime" + time);
        MMKVUtils.putInt(KEY_AVAILVALETIME, time);
    }

    /**
     * Defaults to 0 when nothing has been stored yet.
     */
    public int getTime() {
        ALog.d("vpn", "setvpntime getTime" + MMKVUtils.getInt(KEY_AVAILVALETIME, 0));
        return MMKVUtils.getInt(KEY_AVAILVALETIME, 0);
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null.
     */
    public static VpnTimeManager getInstance() {
        if (sInstance == null) {
            synchronized(VpnTimeManager.class) {
                if (sInstance == null) {
                    sInstance = new VpnTimeManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Registering the same listener again only replaces its tag. ConcurrentHashMap rejects a null
     * listener or a null tag with a NullPointerException.
     */
    public void addTimeMonitorListener(ITimeListener listener, String comeFrom) {
        mObservers.put(listener, comeFrom);
    }

    /**
     * Calls each listener on the calling thread; comeFrom is 1 for a countdown tick and 2 for a
     * server reply.
     */
    public void notifyAllStateChange(int time, int comeFrom) {
        for (ITimeListener l : this.mObservers.keySet()) {
            l.onTimeChange(time, comeFrom);
            l.onTimeChangeStr(getDate(time));
        }
    }

    public void removeTimeMonitorListener(ITimeListener listener) {
        this.mObservers.remove(listener);
    }

    /**
     * Defaults to showing when the flag was never written; a missing VPN connection also stops the
     * countdown from starting.
     */
    public void start() {
        if (!MMKVUtils.getBoolean("mmkv_key_need_show_vpn", true)) {
            return;
        }
        if (!VpnAgent.getInstance(BaseApp.getContext()).isConnected()) {
            return;
        }
        // Drops any pending tick first, so repeated start() calls never run two countdowns at
        // once.
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
        }
        // Rebuilds the Handler after destroy() has nulled it.
        if (mHandler == null) {
            mHandler = new Handler();
        }
        // The first tick comes one second after start, not at once.
        mHandler.postDelayed(runnable, 1000);
    }

    /**
     * Keeps the Handler, so a later start() resumes from the stored seconds.
     */
    public void stop() {
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Does nothing when the bridge or its VPN agency is missing. A caller's callback gets the raw
     * reply; with no callback, a built-in handler stores the time, may reconnect the VPN and
     * notifies listeners.
     */
    public void requestVpnRemaindInfo(SelfDefaultRequestCallback callback, final Context context, final Class<?> targetActivity) {
        if (SlaveBridge.getInstance().getBridgeManagerImpl() == null) {
            return;
        }
        VPNAgencyInf vPNAgencyInf = SlaveBridge.getInstance().getBridgeManagerImpl().getVPNAgencyImp();
        if (vPNAgencyInf == null) {
            return;
        }
        if(callback != null){
            vPNAgencyInf.getVpnRemaindTime(callback);
        }else {
            vPNAgencyInf.getVpnRemaindTime(new SelfDefaultRequestCallback() {
                @Override
                public void onResponse(String data) {
                    if (!TextUtils.isEmpty(data)) {
                        try {
                            JSONObject jSONObject = new JSONObject(data);
                            // optString gives an empty string when the key is missing, so parseInt
                            // throws, the catch below handles it, and nothing is stored or
                            // notified.
                            String auto = jSONObject.optString("remain_seconds");
                            int time1 = Integer.parseInt(auto);
                            VpnTimeManager.getInstance().setTime(time1);
                            // Reconnects only when there is time left and the stored connect flag
                            // is true; the flag defaults to false.
                            if (time1 > 0 && MMKVUtils.getBoolean("mmkv_key_need_connect_vpn", false)) {
                                VpnManager.getInstance().startVpn(context, targetActivity, false);
                            }
                            // Listeners get the server value tagged 2, posted through
                            // LibTaskController rather than called from inside the response
                            // callback.
                            LibTaskController.post(new Runnable() {
                                public void run() {
                                    VpnTimeManager.getInstance().notifyAllStateChange(time1, 2);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int errorCode, String response) {

                }
            });
        }

    }

    /**
     * After this, start() creates a fresh Handler on its calling thread.
     */
    public void destroy() {
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
            mHandler = null;
        }
    }

    /**
     * Formats seconds as HH:MM:SS with zero padding; for example 5 gives 00:00:05, 125 gives
     * 00:02:05 and 3725 gives 01:02:05.
     */
    public static String getDate(int seconds) {
        String time = "";
        if (seconds < 60) {
            if (seconds < 10) {
                time = "00:00:0" + seconds;
            } else {
                time = "00:00:" + seconds;
            }
        } else if (seconds > 60 && seconds < 3600) {
            // This branch holds 61 to 3599. Exactly 60 falls through to the hour branch, which
            // still gives 00:01:00.
            int time_min = seconds / 60;
            int time_second = seconds % 60;
            String hh = time_min + "";
            if (time_min < 10) {
                hh = "0" + hh;
            }
            String ss = time_second + "";
            if (time_second < 10) {
                ss = "0" + ss;
            }
            time = "00:" + hh + ":" + ss;
        } else {
            // Hours are not capped at two digits: 360000 seconds gives 100:00:00.
            int time_hour = seconds / 3600;
            int time_min = seconds % 3600 / 60;
            int time_second = seconds % 3600 % 60;
            String hour = time_hour + "";
            if (time_hour < 10) {
                hour = "0" + hour;
            }
            String mm = time_min + "";
            if (time_min < 10) {
                mm = "0" + mm;
            }
            String ss = time_second + "";
            if (time_second < 10) {
                ss = "0" + ss;
            }
            time = hour + ":" + mm + ":" + ss;
        }
        return time;
    }
}
