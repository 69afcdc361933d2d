/*
 * Splash screen: onCreate starts the "for you" list request and the online config load, logs
 * launch and channel events, and schedules MainActivity 1.5 seconds later. The list result reaches
 * subscribers through EventBus, not an intent: a parsed, de-duplicated list goes out as a sticky
 * ForyouEvent with isUpdate true, a failure as a plain event with isUpdate false. The shared
 * handler carries both the delayed start and delayed failure posts, and onDestroy removes only the
 * start. onAttachedToWindow records the notch check for MainActivity.
 */
package com.download.ytb.start;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.common.unit.ALog;
import com.common.unit.FlurryUtil;
import com.common.unit.Tools;
import com.common.unit.net.DefaultRequestCallback;
import com.common.unit.util.EventbusUtils;
import com.download.ytb.OnlineConfigLoader;
import com.download.ytb.home.bean.EventbusEvents;
import com.download.ytb.home.bean.YtWebBaseBean;
import com.download.ytb.home.bean.YtWebForyouBean;
import com.download.ytb.login.LoginUtils;
import com.download.ytb.net.BaseHttp;
import com.download.ytb.utils.DeviceUtil;

import java.util.ArrayList;

public class LoadingActivity extends Activity {

    /**
     * Created during construction on the main thread, so its delayed tasks run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * One-shot flag so the notch is measured only on the first window attach.
     */
    private boolean measureNotchInScreen = true;
    /**
     * Kept so onDestroy can cancel it; if the activity is destroyed within the 1500 ms,
     * MainActivity is not opened.
     */
    private Runnable enterMainTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setStatusBarColor();
        loadData();
        loadOnlineConfig();
        FlurryUtil.logEvent("dl_app_launch");
        // Scheduled right after the request starts, so the splash lasts 1500 ms whatever the
        // network does; the list may arrive before or after MainActivity appears.
        enterMain();
        String cid = DeviceUtil.getChannel(YtbApplication.getContext(), false);
        ALog.i("LoadingActivity-onCreate-cid->" + cid);
        // The flag defaults to true, so the new-install event fires only on the first launch that
        // reads it, while the active event fires every launch. Example: cid "x" logs
        // "DL_CHANNEL_NEW_ADD_x" once and "DL_CHANNEL_ACTIVE_x" each time.
        SharedPreferences sharedPreferences = getSharedPreferences("DL_CHANNEL_NEW_ADD", Activity.MODE_PRIVATE);
        //first read the value
        boolean newAdd = sharedPreferences.getBoolean("DL_CHANNEL_NEW_ADD", true);
        if (newAdd) {
            FlurryUtil.logEvent("DL_CHANNEL_NEW_ADD_" + cid);
            //the value is written and will not be executed next time when you open the app
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("DL_CHANNEL_NEW_ADD", false);
            editor.apply();
        }
        FlurryUtil.logEvent("DL_CHANNEL_ACTIVE_" + cid);
    }

    public void setStatusBarColor() {
        //设置浅色状态栏时的界面显示
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }


    private void enterMain() {
        enterMainTask = () -> {
            startActivity(new Intent(LoadingActivity.this, MainActivity.class));
            finish();
        };
        handler.postDelayed(enterMainTask, 1500);
    }

    private void loadData() {
        BaseHttp.getForyouList("", 15, "", new DefaultRequestCallback() {
            @Override
            public void onResponse(String response) {
                // On an empty response or a parse error a failure event is posted, as in onFailure.
                if (TextUtils.isEmpty(response)) {
                    ALog.e("LoadingActivity", "response is null");
                    postForyouFailure();
                    return;
                }
                YtWebForyouBean foryouBeannew;
                try {
                    foryouBeannew = new YtWebForyouBean();
                    // Logged-in and logged-out responses are parsed by different methods of the
                    // same bean.
                    if (LoginUtils.getInstance().isLogin()) {
                        foryouBeannew.parseLoginData(response);
                    } else {
                        foryouBeannew.parseData(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    postForyouFailure();
                    return;
                }
                // Keeps the first occurrence of each item, in order, using ItemBean.equals through
                // contains.
                ArrayList<YtWebBaseBean.ItemBean> removeDupDataList = new ArrayList<>();
                for (int i = 0; i < foryouBeannew.dataList.size(); i++) {
                    YtWebBaseBean.ItemBean itemBean = foryouBeannew.dataList.get(i);
                    if (!removeDupDataList.contains(itemBean)) {
                        removeDupDataList.add(itemBean);
                    }
                }
                EventbusEvents.ForyouEvent event = new EventbusEvents.ForyouEvent();
                event.isUpdate = true;
                event.dataList = removeDupDataList;
                event.nextContinuationData = foryouBeannew.nextContinuationData;
                event.response = response;
                // Sticky, so a subscriber that registers after this post still receives the latest
                // list.
                EventbusUtils.postSticky(event);
            }

            @Override
            public void onFailure(int code, String errMsg) {
                ALog.e("LoadingActivity", "errMsg : " + errMsg);
                EventbusEvents.ForyouEvent event = new EventbusEvents.ForyouEvent();
                event.isUpdate = false;
                // While the activity is not finishing, the failure event is delayed 1000 ms
                // through the handler; once finishing it is posted at once.
                if (!isFinishing()) {
                    handler.postDelayed(() -> {
                        EventbusUtils.post(event);
                    }, 1000);
                } else {
                    EventbusUtils.post(event);
                }
            }
        });
    }

    private void loadOnlineConfig() {
        OnlineConfigLoader.getInstance().loadConfig();
    }

    /**
     * Same failure path as onFailure, used when the response is empty or cannot be parsed.
     */
    private void postForyouFailure() {
        EventbusEvents.ForyouEvent event = new EventbusEvents.ForyouEvent();
        event.isUpdate = false;
        if (!isFinishing()) {
            handler.postDelayed(() -> EventbusUtils.post(event), 1000);
        } else {
            EventbusUtils.post(event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Removes only the enter-main task; a delayed failure post still queued on the handler
        // runs later.
        handler.removeCallbacks(enterMainTask);
        super.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (measureNotchInScreen) {
            measureNotchInScreen = false;
            // Taken once the window is attached and stored in MainActivity's static field for
            // later screens to read.
            MainActivity.hasNotchInScreen = Tools.hasNotchInScreen(this);
        }
    }

}
