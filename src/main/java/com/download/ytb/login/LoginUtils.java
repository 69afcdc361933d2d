/*
 * Holds the signed-in user, parsed as JSON from the USER_DATA preference, and keeps a backend user
 * token fresh. reportUserToken sends either a generated JWT or the stored refresh token through
 * UserTokenHelper. Each success saves the token, schedules the next refresh on a main-Looper
 * handler and arms a backup monitor on a worker thread with its own Looper, both using the same
 * delay. Every reschedule clears that handler's pending work before posting. clearToken and
 * removeReportMsg stop both timers and end the worker loop.
 */
package com.download.ytb.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.syrenor.spn.account.UserBean;
import com.bean.EventbusEvents;
import com.common.unit.VpnSharePreHelper;
import com.common.unit.thread.LibTaskController;
import com.common.unit.util.EventbusUtils;
import com.common.unit.util.MLogUtil;
import com.download.ytb.login.bean.UserTokenBean;
import com.download.ytb.start.YtbApplication;
import com.download.ytb.vpn.VpnFriendsInvitedHelper;
import com.download.ytb.web.WebViewActivity;
import com.google.gson.Gson;

import us.zaltemex.common.utils.MMKVUtils;
import us.zaltemex.common.utils.SPUtil;

public class LoginUtils {

    /**
     * Created lazily by getInstance; the constructor is public too, and every instance loads user
     * data on its own.
     */
    private static LoginUtils instance;
    /**
     * User parsed from preferences; null when the stored string is empty, which counts as logged
     * out.
     */
    private UserBean userBean;
    /**
     * Last token response from the server; its refresh token feeds refresh calls, and while it is
     * null the monitor sends a full report instead.
     */
    private UserTokenBean userTokenBean;
    /**
     * Created on the first report and reused; each report replaces its single listener.
     */
    private UserTokenHelper userTokenHelper;
    /**
     * Set by the startup task and cleared after the first successful report.
     */
    private boolean needRequestFriend = false;//登录后上报一次好友邀请
    /**
     * Main-Looper handler that runs the scheduled refresh.
     */
    MyHandler mainHandler;
    /**
     * Handler on a worker thread's Looper that runs the backup monitor; null until
     * startMonitorRun's thread sets it and again after removeReportMsg.
     */
    MyHandler threadHandler;
    private Runnable mainRun;


    /**
     * Double-checked locking: the lock is taken only while the instance is still null.
     */
    public static LoginUtils getInstance() {

        if (instance == null) {
            synchronized (LoginUtils.class) {

                if (instance == null) {
                    MLogUtil.d("mtest", "LoginUtils getInstance() ");
                    instance = new LoginUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Reloads the stored user with the same effects as construction: the MMKV uid is rewritten and
     * a startup report is posted again.
     */
    public void init(){

        MLogUtil.d("mtest", " LoginUtils init() ===== ");
        initUserData();
    }
    public LoginUtils() {
        MLogUtil.d("mtest", "LoginUtils LoginUtils() ===== ");
        initUserData();
    }

    /**
     * An empty or missing USER_DATA string means logged out: the uid becomes "0" and both timers
     * stop. Otherwise the email of the parsed user becomes the uid.
     */
    private void initUserData(){

        String userString = (String) SPUtil.get(YtbApplication.getContext(), "USER_DATA", "");

        if (userString == null || userString.isEmpty()) {
            userBean = null;
            MMKVUtils.putString("mmkv_key_user_access_uid", "0");
            clearToken();
        } else {
            Gson gson = new Gson();
            userBean = gson.fromJson(userString, UserBean.class);
            MMKVUtils.putString("mmkv_key_user_access_uid", userBean.getEmail());
        }

        // Runs later through LibTaskController, so the caller returns before any network work;
        // only a user with a YouTube token triggers a full report, flagged to also send the friend
        // invite.
        LibTaskController.post(new Runnable() {
            @Override
            public void run() {

                if (userBean == null || TextUtils.isEmpty(userBean.getYoutubeUserToken())) return;

                MLogUtil.d("mtest", " initUserData()  ===== ");
                needRequestFriend = true;

                reportUserToken(false);
            }
        });
    }

    /**
     * isRefresh false signs a fresh JWT from the user; true sends the last refresh token, or an
     * empty string when no token response exists yet. Does nothing while logged out.
     */
    public void reportUserToken(boolean isRefresh) {

        if (userBean == null) return;

        if (userTokenHelper == null) {
            userTokenHelper = new UserTokenHelper();
        }

        String token;
        if (!isRefresh) {
            token = userTokenHelper.jWTGenerate(userBean);
        } else {
            token = userTokenBean == null ? "" : userTokenBean.getRefresh_token();
        }

        // The helper keeps one listener, so this call's callback replaces any earlier one.
        userTokenHelper.setOnReportUserTokenkInf(new UserTokenHelper.OnReportUserTokenkInf() {
            @Override
            public void onSuccess(UserTokenBean data) {
                // Stored before scheduling so the next refresh sends this reply's refresh token.
                userTokenBean = data;
                long time = data.expires_in;
                try {
                    userTokenHelper.saveToken(YtbApplication.getContext(), data);

                    // Example: expires_in 7200 s gives 7,200,000 ms minus 3,600,000, so the
                    // refresh fires after one hour; for 1800 s the difference is negative and the
                    // full 1,800,000 ms is used. A non-positive expiry schedules nothing.
                    if (time > 0) {
                        //提前1小时刷新
                        long longTime = time * 1000;
                        long oneHourTime = 3600 * 1000;
                        long fastRefreshTime = longTime - oneHourTime;

                        if ((fastRefreshTime) > 0) {
                            refreshTokenAfterTime(fastRefreshTime);
                        } else {
                            refreshTokenAfterTime(longTime);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The friend invite goes out once, on the first success after startup, and only if
                // an invite id was saved.
                if (needRequestFriend) {

                    String vpnInvitedId = VpnSharePreHelper.getFriendInvitedUrl(YtbApplication.getContext());
                    if (!TextUtils.isEmpty(vpnInvitedId)) {
                        MLogUtil.d("mtest", "login suc reportVpnFriendId  vpnInvitedId: " + vpnInvitedId);
                        VpnFriendsInvitedHelper invitedHelper = new VpnFriendsInvitedHelper();
                        invitedHelper.reportVpnFriendId(YtbApplication.getContext(), vpnInvitedId);
                    }
                    needRequestFriend = false;

                }


                // Posted on every success, after saving and scheduling.
                EventbusUtils.post(new EventbusEvents.ReportUserTokenOkEvent());
            }

            // A failure arms no new timer.
            @Override
            public void onFailure(int code, String msg) {
            }

        });

        userTokenHelper.reportUserToken(YtbApplication.getContext(), null, token, isRefresh);
    }

    public void loginYouTuBe(Activity activity) {
        Intent startIntent = new Intent(activity, WebViewActivity.class);
        startIntent.putExtra("URL", MMKVUtils.getString("v2mate_debug_outside_key", "https://") + "accounts.google.com/ServiceLogin?service=youtube&ltmpl=mobile&uilel=3&continue=https%3A%2F%2Fm.youtube.com%2Fsignin%3Fapp%3Dm%26noapp%3D1%26action_handle_signin%3Dtrue%26hl%3Dzh-CN%26next%3D%252F&passive=true&hl=zh-CN");
        activity.startActivityForResult(startIntent, 274);
    }

    /**
     * When the cached user has no YouTube token, reloads from preferences once and checks again,
     * so a login saved since the last load is picked up.
     */
    public boolean isLogin() {
        if (userBean == null || userBean.getYoutubeUserToken() == null || userBean.getYoutubeUserToken().isEmpty()) {
            initUserData();
        } else {
            return true;
        }
        if (userBean == null || userBean.getYoutubeUserToken() == null || userBean.getYoutubeUserToken().isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Retries loading from preferences when nothing is cached; the result may still be null.
     */
    public UserBean getUserBean() {
        if(userBean==null)
        {

            initUserData();
        }
        return userBean;
    }

    public UserTokenBean getUserTokenBean() {
        return userTokenBean;
    }

    // 创建Handler
    private void refreshTokenAfterTime(long time) {
        MLogUtil.d("mtest", "refreshTokenAfterTime time: " + time);
        if (mainHandler == null) {
            mainHandler = new MyHandler(Looper.getMainLooper());
        }

        mainHandler.removeCallbacksAndMessages(null);

        mainRun = new Runnable() {
            @Override
            public void run() {
                MLogUtil.d("mtest", "do -- refreshTokenAfterTime");
                reportUserToken(true);
            }
        };
        mainHandler.postDelayed(mainRun, time);

        startMonitorRun(time);
    }

    /**
     * The first call starts a worker thread: Looper.prepare must run before the no-arg MyHandler
     * binds to that Looper, and Looper.loop blocks there until removeReportMsg quits it. Later
     * calls reuse the existing handler.
     */
    private void startMonitorRun(long time) {
        if (threadHandler == null) {
            LibTaskController.run(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    threadHandler = new MyHandler();
                    runMonitorReport(time);
                    Looper.loop();
                }
            });
        } else {
            runMonitorReport(time);
        }
    }

    private void runMonitorReport(long time) {

        MLogUtil.d("mtest", " monitor reset====");

        threadHandler.removeCallbacksAndMessages(null);
        // On firing it cancels the pending main-thread refresh so only this report goes out, stops
        // if logged out, reposts itself with the same delay, then sends a full report when no
        // token response exists or a refresh otherwise. A successful report calls
        // refreshTokenAfterTime, which resets this monitor.
        Runnable monitorRun = new Runnable() {
            @Override
            public void run() {
                MLogUtil.d("mtest", " monitor **** refreshTokenAfterTime has Msg: " + mainHandler.hasMessages(0));
                mainHandler.removeCallbacksAndMessages(null);

                if (userBean == null) return;

                threadHandler.postDelayed(this, time);

                if (userTokenBean == null) {
                    reportUserToken(false);
                } else {
                    reportUserToken(true);
                }

            }

        };
        threadHandler.postDelayed(monitorRun, time);
    }

    /**
     * The no-arg constructor binds to the calling thread's Looper, so it needs Looper.prepare on
     * that thread first.
     */
    private static class MyHandler extends Handler {

        public MyHandler(Looper callback) {
            super(callback);
        }

        public MyHandler() {
            super();
        }
    }




    /**
     * Drops the token response and stops both timers.
     */
    private void clearToken(){
        if(userTokenBean!=null)
            userTokenBean = null;
        removeReportMsg();
    }
    public void removeReportMsg(){

        if(mainHandler!=null)
        mainHandler.removeCallbacksAndMessages(null);

        if(threadHandler!=null)
        {
            threadHandler.removeCallbacksAndMessages(null);
            // Quitting ends Looper.loop on the worker thread; nulling the field makes the next
            // startMonitorRun start a new thread.
            threadHandler.getLooper().quit();
            threadHandler = null;
        }
    }


}
