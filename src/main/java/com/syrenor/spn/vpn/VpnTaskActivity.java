/*
 * Runs the VPN task screen: a connect/disconnect button with a Lottie progress animation, the
 * remaining VPN time, invite and share buttons, and a three-row list of daily reward tasks.
 * onCreate binds the views, init wires the listeners and registers with VpnManager and
 * VpnTimeManager, initAdapter builds the local task rows, and requestTaskTime fetches the server's
 * time totals, share link and task states and copies them onto those rows. VPN state callbacks and
 * time ticks drive the button, header colours and animation through setConnState, and onDestroy
 * unregisters every listener added in onCreate and init. Share and login actions go through the
 * bridge's VPN agency object, which may be absent, so each use checks it for null first.
 */
package com.syrenor.spn.vpn;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import co.allconnected.lib.strongswan.VpnAgent;
import co.allconnected.lib.strongswan.VpnServer;

import com.airbnb.lottie.LottieAnimationView;
import com.syrenor.spn.MainActivity;
import com.syrenor.spn.R;
import com.syrenor.spn.ui.ToastUtil;
import com.syrenor.spn.vpn.adapter.VpnDailyTaskItemAdapter;
import com.syrenor.spn.vpn.bean.VPNStateEnum;
import com.syrenor.spn.vpn.bean.VPNTaskTimeBean;
import com.bean.EventbusEvents;
import com.common.unit.ALog;
import com.common.unit.ClickHelper;
import com.common.unit.FlurryUtil;
import com.common.unit.RecyclerViewNoBugLinearLayoutManager;
import com.common.unit.SlaveBridge;
import com.common.unit.Tools;
import com.common.unit.net.ErrorEnum;
import com.common.unit.util.ActivityUtil;
import com.common.unit.util.EventbusUtils;
import com.common.unit.util.MLogUtil;
import com.common.unit.util.ResourceUtils;
import com.common.unit.util.ScreenUtils;
import com.common.unit.util.ShapeDrawableUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import us.zaltemex.common.app.BaseApp;

/**
 * Receives VpnTimeManager callbacks through onTimeChange and onTimeChangeStr once init registers
 * it with addTimeMonitorListener.
 */
public class VpnTaskActivity extends FragmentActivity implements ITimeListener {

    private RelativeLayout rlTop;
    private ImageView ivBack;
    private TextView btnLogin;
    private LottieAnimationView lottieVConn;
    private TextView btnConn;
    private TextView tvVpnTimeRemain;
    private TextView btnWhatsApp, btnWhatsAppGroup;
    private TextView tvWhatsAppGroupTag;
    private ImageView ivShareMore;
    private Button btnUserReward, btnFirstTimeShare, btnCheckIn;
    private TextView tvFriendsInvitedNum, tvTotalReward, tvFreeUsageTime;
    private RecyclerView recyclerView;

    /**
     * The three local rows built in initAdapter; row index matters, because clicks branch on
     * positions 0 to 2 and server tasks are copied onto rows by index.
     */
    private List<VPNTaskTimeBean.TaskBean> taskList;
    private VpnDailyTaskItemAdapter adapter;

    private ImageView ivIcon;
    private TextView tv_retry_action;
    private RelativeLayout rlRootError;

    /**
     * Created lazily by requestTaskTime, which onCreate always calls; reportVpnTask uses it
     * without a null check and relies on that.
     */
    private VpnTaskNetHelper vpnTaskNetHelper;
    /**
     * Last non-null server response; onTimeChange ignores ticks until it is set, because it needs
     * getTime_invite from it.
     */
    private VPNTaskTimeBean vpnTaskTimeBean;
    /**
     * Share link from the server response, or the store link when Tools.isGoogleVersion() is true;
     * while it is empty, both share buttons fetch task data instead of sharing.
     */
    private String shareUrlWidthId;

    /**
     * Target progress for the connect animation: 0.3f makes the update listener in
     * showLeftHandLottie pause there, and 1.0f lets it run to the end.
     */
    private float lottiePercent = 0;
    private VpnConnectListener vpnConnectListener;

    /**
     * Names the share button whose action waits on login or on the share link, so requestTaskTime
     * knows which button to click again.
     */
    private String callLoginTag;
    private final String ShareMoreLoginTag = "ShareMoreLoginTag";

    private final String ShareWhatsAppLoginTag = "ShareWhatsAppLoginTag";
    /**
     * Set when a share click had no link yet; the next successful requestTaskTime replays the
     * click named by callLoginTag and then clears it.
     */
    private boolean needOpenLogin = false;
    /**
     * Set by the daily share row; onResume reads it when the user comes back from the share sheet
     * and then reports task 1.
     */
    private boolean isClickDailyShare = false;

    /**
     * A token-reported event fetches the task data again, so the share link and totals reflect the
     * account that is now logged in.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventbusEvents.ReportUserTokenOkEvent event) {
        MLogUtil.d("mtest", " VpnTaskActivity EventbusEvents.ReportUserTokenOkEvent");
        MLogUtil.d("mtest", "onActivityResult  requestTaskTime === ");
        requestTaskTime();
    }
    @Override
    protected void onPause() {
        super.onPause();
        MLogUtil.d("mtest", " VpnTaskActivity onPause");
    }
    /**
     * Default share link for builds where Tools.isGoogleVersion() is false.
     */
    private final String share_url_normal = "https://www.vpn-share.example/vpn/share.html";
    /**
     * Share link used when Tools.isGoogleVersion() is true, both as the default here and in place
     * of the server link in requestTaskTime.
     */
    private final String share_url_google = "https://play.google.com/store/apps/details?id=com.download.ytbgp";
    private String share_url = share_url_normal;
    private String download_label = "download whatever";
    /**
     * Picks the share link and label before super.onCreate, then binds the views and starts setup;
     * requestWindowFeature has to run before setContentView or the framework rejects it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Tools.isGoogleVersion()) {
            share_url = share_url_google;
            download_label = "watch";
        }
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_vpn_task);
        // VpnManager's flag stays true while this screen exists; onDestroy sets it back to false.
        VpnManager.getInstance().isOnCreatTask = true;
        rlTop = findViewById(R.id.rlTop);
        ivBack = findViewById(R.id.ivBack);
        btnLogin = findViewById(R.id.btnLogin);
        lottieVConn = findViewById(R.id.lottieVConn);
        btnConn = findViewById(R.id.btnConn);
        tvVpnTimeRemain = findViewById(R.id.tvVpnTimeRemain);
        btnWhatsApp = findViewById(R.id.btnWhatsApp);
        btnWhatsAppGroup = findViewById(R.id.btnWhatsAppGroup);
        tvWhatsAppGroupTag = findViewById(R.id.tvWhatsAppGroupTag);
        ivShareMore = findViewById(R.id.ivShareMore);
        btnUserReward = findViewById(R.id.btnUserReward);
        btnFirstTimeShare = findViewById(R.id.btnFirstTimeShare);
        btnCheckIn = findViewById(R.id.btnCheckIn);
        tvFriendsInvitedNum = findViewById(R.id.tvFriendsInvitedNum);
        tvTotalReward = findViewById(R.id.tvTotalReward);
        tvFreeUsageTime = findViewById(R.id.tvFreeUsageTime);
        recyclerView = findViewById(R.id.rv);
        ivIcon = findViewById(R.id.ivIcon);
        tv_retry_action = findViewById(R.id.tv_retry_action);
        rlRootError = findViewById(R.id.rlRootNetError);

        // initAdapter runs before requestTaskTime so the three rows and the adapter already exist
        // when the server's task states are copied onto them.
        init();
        initAdapter();
        requestTaskTime();
        // Registration lets onEvent receive the token event; onDestroy unregisters it.
        EventbusUtils.register(this);
    }

    /**
     * Sets up the views and listeners and syncs the button with the current VPN state; when the
     * bridge is missing it stops early, after wiring only the back and login buttons.
     */
    private void init() {
        // Thanks to &&, the main-activity check and its redirect run only when the bridge is null;
        // a true result means this activity is already finishing.
        if(SlaveBridge.getInstance().getBridgeManagerImpl() == null &&
                deal_not_static_back()){
            return;
        }
        setIconSize();
        ivBack.setOnClickListener(v -> finish());

        GradientDrawable loginBackground = ShapeDrawableUtil.getShapeDrawable(this, 4, "#ffffff");
        btnLogin.setBackground(loginBackground);
        btnLogin.setOnClickListener(v -> {
            if(SlaveBridge.getInstance().getBridgeManagerImpl() == null){
                return;
            }
            SlaveBridge.getInstance().getBridgeManagerImpl().getVPNAgencyImp().login(this);
            FlurryUtil.logEvent("login_page_view", "source", "log_entry");
        });
        // Without a bridge the login state cannot be read, so the connect button, share buttons
        // and VPN listeners are never wired on this path.
        if(SlaveBridge.getInstance().getBridgeManagerImpl() == null){
            return;
        }
        if (SlaveBridge.getInstance().getBridgeManagerImpl().getVPNAgencyImp().isLogin()) {
            btnLogin.setVisibility(View.GONE);
        }
        // The animation listeners go on before setConnState, which resets progress to 0 for the
        // disconnected state.
        showLeftHandLottie(lottieVConn);
        setConnState(VPNStateEnum.DIS_CONNECTED);
        btnConn.setOnClickListener(v -> {
            MLogUtil.d("mtest", "btnConn click");
            // setConnState stores the state in the button's tag; only the disconnected tag starts
            // a connection, and the connected tag (also set for ERROR) disconnects.
            if (VPNStateEnum.DIS_CONNECTED == btnConn.getTag()) {
                startVpn();
                FlurryUtil.logEvent("task_vpn_click", "state", "disconnect");
            } else {
                VpnManager.getInstance().disconnect(this);
                FlurryUtil.logEvent("task_vpn_click", "state", "connected");
            }
        });

        GradientDrawable wabackground = ShapeDrawableUtil.getShapeDrawable(this, 18, "#4caf50");
        btnWhatsApp.setBackground(wabackground);
        GradientDrawable wabackground2 = ShapeDrawableUtil.getShapeDrawable(this, 18, "#4caf50");
        btnWhatsAppGroup.setBackground(wabackground2);
        btnWhatsApp.setOnClickListener(v -> {
            FlurryUtil.logEvent("task_whatsapp_invite_click");
            shareToWhatsApp();
        });
        // The group button logs its own event but then shares through the same path as the
        // single-chat button.
        btnWhatsAppGroup.setOnClickListener(v -> {
            FlurryUtil.logEvent("task_whatsappgroup_invite_click");
            shareToWhatsApp();
        });

        GradientDrawable shapeDrawable = ShapeDrawableUtil.getShapeDrawable(this, 8, "#ff1744");
        tvWhatsAppGroupTag.setBackground(shapeDrawable);

        GradientDrawable imageViewBox = ShapeDrawableUtil.getShapeDrawable(this, 12, "#14000000");
        ivShareMore.setBackground(imageViewBox);

        // Three stages: a logged-out user is sent to login; a logged-in user with no link yet
        // fetches it and gets the click replayed; otherwise the text is shared with the server
        // link.
        ivShareMore.setOnClickListener((v) -> {
            if(SlaveBridge.getInstance().getBridgeManagerImpl() == null){
                return;
            }
            if (!SlaveBridge.getInstance().getBridgeManagerImpl().getVPNAgencyImp().isLogin()) {
                callLoginTag = ShareMoreLoginTag;
                SlaveBridge.getInstance().getBridgeManagerImpl().getVPNAgencyImp().login(this);
                FlurryUtil.logEvent("login_page_view", "source", "share");
                return;
            }
            // needOpenLogin together with the tag makes requestTaskTime call performClick on this
            // button once the link arrives.
            if (TextUtils.isEmpty(shareUrlWidthId)) {
                needOpenLogin = true;
                callLoginTag = ShareMoreLoginTag;
                requestTaskTime();
                return;
            }
            FlurryUtil.logEvent("task_more_invite_click");
            isClickDailyShare = false;
            shareMore(true);
        });

        tv_retry_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlRootError.setVisibility(View.GONE);
                requestTaskTime();
            }
        });

        // post defers the resize until the view is attached, so getLayoutParams() returns its
        // parameters; the error overlay is then stretched to the full screen size.
        rlRootError.post(new Runnable() {
            @Override
            public void run() {
                rlRootError.getLayoutParams().width = ScreenUtils.getScreenWidth(VpnTaskActivity.this);
                rlRootError.getLayoutParams().height = ScreenUtils.getScreenHeight(VpnTaskActivity.this);
                rlRootError.requestLayout();
            }
        });

        // Matches the screen to a connection that already exists: a live tunnel starts the time
        // countdown and shows the connected state, and an attempt in progress goes back through
        // startVpn.
        MLogUtil.d("mtest", " VpnAgent.getInstance(this).isConnecting() :" + VpnAgent.getInstance(this).isConnecting());
        if (VpnAgent.getInstance(this).isConnected()) {
            MLogUtil.d("mtest", " onConnected VpnServer ");
            VpnTimeManager.getInstance().start();
            setConnState(VPNStateEnum.CONNECTED);
        } else if (VpnAgent.getInstance(this).isConnecting()) {
            MLogUtil.d("mtest", " connecting VpnServer ");
            startVpn();
        }
        // The empty tag is passed as is; onDestroy removes this listener.
        VpnTimeManager.getInstance().addTimeMonitorListener(this, "");
        vpnConnectListener = new VpnConnectListener() {
            // True only between onConnecting and the next error or disconnect, so the failure
            // dialog and toast appear only for a failed connect attempt, not for a plain
            // disconnect.
            private boolean isConnecting = false;

            // Built on first failure and reused, so repeated failures never stack dialogs.
            VpnNoTimeDialog dialog;

            @Override
            public void onConnecting(VpnServer serverVpn) {
                MLogUtil.d("mtest", " onConnecting   VpnServer ");
                isConnecting = true;
                setConnState(VPNStateEnum.CONNECTING);
                if (lottieVConn != null) {
                    // Starts the animation only from progress 0; startVpn may already have started
                    // it, and restarting would jump back to the start.
                    if (lottieVConn.getProgress() == 0) {
                        lottiePercent = 0.3f;
                        lottieVConn.playAnimation();
                    }
                }
            }

            @Override
            public void onConnected(VpnServer serverVpn) {
                MLogUtil.d("mtest", " onConnected VpnServer ");
                VpnTimeManager.getInstance().start();
                setConnState(VPNStateEnum.CONNECTED);
                // Clearing the 0.3f target lets the update listener stop pausing, so resuming from
                // 0.3f plays through to the end.
                lottiePercent = 1.0f;
                lottieVConn.setProgress(0.3f);
                lottieVConn.resumeAnimation();
            }

            @Override
            public void onPrepared() {
                MLogUtil.d("mtest", " onPrepared   VpnServer ");
            }

            @Override
            public void onError(int error, String msg, VpnServer serverVpn) {
                MLogUtil.d("mtest", " onError   VpnServer retry:" + serverVpn.retry + "isConnecting" + isConnecting);
                setConnState(VPNStateEnum.DIS_CONNECTED);
                if (isConnecting) {
                    isConnecting = false;
                    // The dialog appears only when the agent will not retry and the user did not
                    // ask to disconnect; its button restarts the VPN with the last argument true.
                    if (!serverVpn.retry && !VpnManager.getInstance().isDisconnect) {
                        if (dialog == null) {
                            dialog = new VpnNoTimeDialog(VpnTaskActivity.this, ResourceUtils.readStrResToStr(VpnTaskActivity.this, R.string.vpn_error_tip)
                                    , ResourceUtils.readStrResToStr(VpnTaskActivity.this, R.string.permission_need_dialog_pos), v -> {
                                VpnManager.getInstance().startVpn(VpnTaskActivity.this, VpnTaskActivity.class, true);
                                FlurryUtil.logEvent("vpn_reconnect_ok_btn_click", new HashMap<>());
                                dialog.dismiss();
                            });
                        }
                        // Showing a dialog on a finishing activity makes the window manager throw,
                        // so it is skipped then.
                        if (!VpnTaskActivity.this.isFinishing()) {
                            if (!dialog.isShowing()) {
                                dialog.show();
                            }
                        }
                    }

                    // While the agent is retrying, a short toast is shown instead of the dialog.
                    if (serverVpn.retry && !VpnManager.getInstance().isDisconnect) {
                        ToastUtil.show(BaseApp.getContext(), R.string.vpn_disconnect_tx_tip);
                    }
                }
            }

            @Override
            public void onDisconnected(VpnServer serverVpn) {
                // Same handling as onError: reset the button and, if a connect attempt was
                // running, show the dialog or toast on the same conditions.
                MLogUtil.d("mtest", " onDisconnected   VpnServer retry:" + serverVpn.retry + "isConnecting" + isConnecting);
                setConnState(VPNStateEnum.DIS_CONNECTED);
                if (isConnecting) {
                    isConnecting = false;
                    if (!serverVpn.retry && !VpnManager.getInstance().isDisconnect) {
                        if (dialog == null) {
                            dialog = new VpnNoTimeDialog(VpnTaskActivity.this, ResourceUtils.readStrResToStr(VpnTaskActivity.this, R.string.vpn_error_tip)
                                    , ResourceUtils.readStrResToStr(VpnTaskActivity.this, R.string.permission_need_dialog_pos), v -> {
                                VpnManager.getInstance().startVpn(VpnTaskActivity.this, VpnTaskActivity.class, true);
                                FlurryUtil.logEvent("vpn_reconnect_ok_btn_click", new HashMap<>());
                                dialog.dismiss();
                            });
                        }
                        if (!VpnTaskActivity.this.isFinishing()) {
                            if (!dialog.isShowing()) {
                                dialog.show();
                            }
                        }
                    }

                    if (serverVpn.retry && !VpnManager.getInstance().isDisconnect) {
                        ToastUtil.show(BaseApp.getContext(), R.string.vpn_disconnect_tx_tip);
                    }
                }
            }

            @Override
            public void onReconnect() {

            }

            @Override
            public boolean tryNextServer(VpnServer serverVpn) {
                return false;
            }

            @Override
            public boolean tryNextPort(int protocol, String host) {
                return false;
            }

            @Override
            public long onPreConnected(VpnServer vpnServer) {
                return 0;
            }

            @Override
            public void onAuth(Intent intent) {
                // Request code 1 is the one onActivityResult treats as the VPN permission result.
                startActivityForResult(intent, 1);
            }
        };
        // The empty tag is passed as is; onDestroy removes this listener.
        VpnManager.getInstance().addVpnConnectMonitorListener(vpnConnectListener, "");
    }

    /**
     * Builds the share text and hands it to the bridge's "system" channel; with false (the daily
     * task row) it always uses share_url, with true it prefers the server link when one is set.
     */
    private void shareMore(boolean isClickShareMoreBtn) {
        String text = "\uD83D\uDD25\uD83D\uDD25\uD83D\uDD25\n" +
                "Can you imagine I just found a FREE VPN app?\n" +
                "❗️❗️❗️\n" +
                "Use v2mate to browser all banned websites and " + download_label + " videos you want! \uD83D\uDC83\uD83C\uDFFB\uD83D\uDD1E❗️\n" +
                "It's FREE \uD83C\uDF89\uD83C\uDF89\uD83C\uDF89\n" +
                "\uD83D\uDC47\uD83D\uDC47\uD83D\uDC47\n" +
                (isClickShareMoreBtn && !TextUtils.isEmpty(shareUrlWidthId) ? shareUrlWidthId : share_url) + "\n" +
                "\uD83D\uDC46\uD83D\uDC46\uD83D\uDC46";
        if(SlaveBridge.getInstance().getBridgeManagerImpl() == null){
            return;
        }
        SlaveBridge.getInstance().getBridgeManagerImpl().getVPNAgencyImp().share(this, "system", "text", text);
    }

    /**
     * Same login and link checks as the share-more button, then shares through the "whatsApp"
     * channel; after the empty check, shareUrlWidthId is always the link used.
     */
    private void shareToWhatsApp() {
        if(SlaveBridge.getInstance().getBridgeManagerImpl() == null)
            return;
        if (!SlaveBridge.getInstance().getBridgeManagerImpl().getVPNAgencyImp().isLogin()) {
            callLoginTag = ShareWhatsAppLoginTag;
            SlaveBridge.getInstance().getBridgeManagerImpl().getVPNAgencyImp().login(this);
            FlurryUtil.logEvent("login_page_view", "source", "share");
            return;
        }
        // A logged-in user without a link yet sets the WhatsApp tag so requestTaskTime clicks
        // btnWhatsApp again once the link arrives.
        if (TextUtils.isEmpty(shareUrlWidthId)) {
            needOpenLogin = true;
            callLoginTag = ShareWhatsAppLoginTag;
            requestTaskTime();
            return;
        }
        String text = "\uD83D\uDD25\uD83D\uDD25\uD83D\uDD25\n" +
                "Can you imagine I just found a FREE VPN app?\n" +
                "❗️❗️❗️\n" +
                "Use v2mate to browser all banned websites and " + download_label + " videos you want! \uD83D\uDC83\uD83C\uDFFB\uD83D\uDD1E❗️\n" +
                "It's FREE \uD83C\uDF89\uD83C\uDF89\uD83C\uDF89\n" +
                "\uD83D\uDC47\uD83D\uDC47\uD83D\uDC47\n" +
                (TextUtils.isEmpty(shareUrlWidthId) ? share_url : shareUrlWidthId) + "\n" +
                "\uD83D\uDC46\uD83D\uDC46\uD83D\uDC46";
        if(SlaveBridge.getInstance().getBridgeManagerImpl() == null)
            return;
        SlaveBridge.getInstance().getBridgeManagerImpl().getVPNAgencyImp().share(this, "whatsApp", "text", text);
    }

    /**
     * Builds three fixed rows (new-user reward, first share, check-in) from local resources;
     * requestTaskTime later overwrites title, subtitle, type and status by index.
     */
    private void initAdapter() {
        taskList = new ArrayList<>();
        VPNTaskTimeBean.TaskBean taskBean = new VPNTaskTimeBean.TaskBean();
        taskBean.iconResId = R.drawable.ic_icon_face;
        taskBean.btnText = ResourceUtils.readStrResToStr(this, R.string.vpn_checkin);
        taskBean.title = ResourceUtils.readStrResToStr(this, R.string.vpn_new_user_reward);
        taskBean.sub_title = ResourceUtils.readStrResToStr(this, R.string.vpn_new_user_reward_hint);
        taskList.add(taskBean);
        taskBean = new VPNTaskTimeBean.TaskBean();
        taskBean.iconResId = R.drawable.ic_icon_share;
        taskBean.btnText = ResourceUtils.readStrResToStr(this, R.string.vpn_share);
        taskBean.title = ResourceUtils.readStrResToStr(this, R.string.vpn_first_time_sharing);
        taskBean.sub_title = ResourceUtils.readStrResToStr(this, R.string.vpn_new_user_reward_hint);
        taskList.add(taskBean);
        taskBean = new VPNTaskTimeBean.TaskBean();
        taskBean.iconResId = R.drawable.ic_icon_how_to_reg;
        taskBean.btnText = ResourceUtils.readStrResToStr(this, R.string.vpn_checkin);
        taskBean.title = ResourceUtils.readStrResToStr(this, R.string.vpn_check_in);
        taskBean.sub_title = ResourceUtils.readStrResToStr(this, R.string.vpn_new_user_reward_hint);
        taskList.add(taskBean);

        RecyclerViewNoBugLinearLayoutManager layoutManager = new RecyclerViewNoBugLinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new VpnDailyTaskItemAdapter(this);
        adapter.setDataList(taskList);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListerInf(new VpnDailyTaskItemAdapter.OnItemClickListerInf() {
            @Override
            public void onItemClickListener(int position, View view) {
                // ClickHelper throttles repeated taps.
                if(!ClickHelper.getInstance().clickable()){
                    return;
                }
                if (taskList == null || taskList.size() <= 0) {
                    return;
                }
                // tasktype is filled only from the server, so rows ignore clicks until
                // requestTaskTime has succeeded.
                if (TextUtils.isEmpty(taskList.get(position).tasktype))
                    return;
                // The share row does not report right away: it opens the share sheet and sets
                // isClickDailyShare, and onResume reports task 1 when the user comes back.
                if (position == 1) {
                    isClickDailyShare = true;
                    FlurryUtil.logEvent("task_daily_share_click");
                    shareMore(false);
                    return;
                }
                try {
                    if (position == 0) {
                        FlurryUtil.logEvent("task_daily_newgift_cliam");
                    } else if (position == 1) {
                        FlurryUtil.logEvent("task_daily_share_click");
                    } else if (position == 2) {
                        FlurryUtil.logEvent("task_daily_checkin_cliam");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Rows 0 and 2 report to the server straight after logging their event.
                reportVpnTask(position);
            }
        });

    }

    /**
     * Sends the row's tasktype to the server; on success the row is marked claimed locally and the
     * totals are fetched again, and on failure only a toast is shown.
     */
    private void reportVpnTask(int position) {
        if (taskList == null || taskList.size() <= 0) {
            return;
        }
        String tasktype = taskList.get(position).tasktype;
        if (TextUtils.isEmpty(tasktype))
            return;
        // The callback is replaced on each call, so only the latest report's result updates a row.
        vpnTaskNetHelper.setOnReportVpnTastkInf(new VpnTaskNetHelper.OnReportVpnTastkInf() {
            @Override
            public void onSuccess() {
                com.common.unit.util.ToastUtil.showToastCenter(VpnTaskActivity.this, ResourceUtils.readStrResToStr(VpnTaskActivity.this, R.string.vpn_report_task_suc));
                // Status "1" is the same claimed value requestTaskTime checks for, so the local
                // change agrees with the next refresh.
                taskList.get(position).status = "1";
                taskList.get(position).btnText = ResourceUtils.readStrResToStr(VpnTaskActivity.this, R.string.vpn_claimed);
                adapter.notifyItemChanged(position);
                // Fetching again picks up the time the claimed task added to the totals.
                requestTaskTime();
            }

            @Override
            public void onFailure(int error, String msg) {
                com.common.unit.util.ToastUtil.showToastCenter(VpnTaskActivity.this, ResourceUtils.readStrResToStr(VpnTaskActivity.this, R.string.vpn_report_task_fail));
            }
        });
        vpnTaskNetHelper.reportTastTime(this, null, tasktype);
    }

    /**
     * Loads the connect animation and adds listeners; only the update listener has an effect,
     * pausing playback at 0.3 while lottiePercent is 0.3f. Returns false and does nothing for a
     * null view.
     */
    public boolean showLeftHandLottie(LottieAnimationView lottieAnimationView) {
        if (lottieAnimationView == null) {
            return false;
        }
        lottieAnimationView.setAnimation("connect.json");
        lottieAnimationView.setVisibility(View.VISIBLE);
        lottieAnimationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                MLogUtil.d("mtest", "onAnimationEnd");
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                MLogUtil.d("mtest", "onAnimationCancel");

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                MLogUtil.d("mtest", "onAnimationRepeat");
            }
        });
        lottieAnimationView.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Example: after startVpn sets 0.3f and plays, the first frame with value 0.3 or
                // more pauses the animation; once onConnected sets 1.0f, this check fails and
                // playback goes on to 1.0.
                if (lottiePercent == 0.3f
                        && (Float) animation.getAnimatedValue() >= 0.3f) {
                    lottieAnimationView.pauseAnimation();
                }
            }
        });
        // Keeps the field pointing at the view that carries these listeners.
        lottieVConn = lottieAnimationView;
        return true;
    }

    /**
     * Fetches time totals, the share link and task states; success fills the labels and rows, and
     * a network error shows the full-screen retry overlay.
     */
    private void requestTaskTime() {
        if (vpnTaskNetHelper == null) {
            vpnTaskNetHelper = new VpnTaskNetHelper();
        }
        // The callback is replaced on each call, so only the latest request's success updates the
        // screen.
        vpnTaskNetHelper.setOnGetVpnTastTimekInf(new VpnTaskNetHelper.OnGetVpnTastTimekInf() {
            @Override
            public void onSuccess(VPNTaskTimeBean bean) {
                if (bean == null) {
                    return;
                }
                vpnTaskTimeBean = bean;
                try {
                    shareUrlWidthId = bean.share_url;
                    // When Tools.isGoogleVersion() is true, the store link replaces whatever link
                    // the server sent.
                    if(Tools.isGoogleVersion()){
                        shareUrlWidthId = share_url_google;
                    }
                    // Replays the share click that was waiting for the link; needOpenLogin is
                    // cleared after the click, and because the link is now set, the replayed click
                    // shares instead of fetching again.
                    if (needOpenLogin) {
                        if (ShareMoreLoginTag.equals(callLoginTag)) {
                            ivShareMore.performClick();
                        } else if(ShareWhatsAppLoginTag.equals(callLoginTag)) {
                            btnWhatsApp.performClick();
                        }
                        needOpenLogin = false;
                    }
                    // Each block has its own try, so a bad numeric string in one field does not
                    // stop the others from showing; Integer.valueOf throws on non-numeric text.
                    try {
                        // The server total resets the shared countdown, and listeners are notified
                        // with mode 2 before the remaining-time label is refreshed.
                        VpnTimeManager.getInstance().setTime(Integer.valueOf(bean.getTime_total()));
                        VpnTimeManager.getInstance().notifyAllStateChange(Integer.valueOf(bean.getTime_total()), 2);
                        tvVpnTimeRemain.setText(VpnTimeManager.getDate(VpnTimeManager.getInstance().getTime()));

                        tvFriendsInvitedNum.setText(bean.getFriends());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        tvTotalReward.setText(VpnTimeManager.getDate(Integer.valueOf(bean.getTime_invite())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        tvFreeUsageTime.setText(VpnTimeManager.getDate(Integer.valueOf(bean.getTime_today())) + ResourceUtils.readStrResToStr(VpnTaskActivity.this, R.string.vpn_daily_free_usage_time_hint));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Server tasks are matched to local rows by index: extra server entries and
                    // null entries are skipped, and with no task list at all the rows stay as they
                    // are.
                    List<VPNTaskTimeBean.TaskBean> tasks = bean.getTask();
                    if (tasks == null || tasks.size() <= 0 || taskList == null) {
                        return;
                    }
                    VPNTaskTimeBean.TaskBean task;
                    for (int i = 0; i < tasks.size(); i++) {
                        task = tasks.get(i);
                        if (task == null || taskList.size() <= i) {
                            continue;
                        }
                        taskList.get(i).title = task.title;
                        taskList.get(i).sub_title = task.sub_title;
                        taskList.get(i).tasktype = task.tasktype;
                        taskList.get(i).status = task.status;
                        // Only status "1" changes the button text; other statuses keep the local
                        // text from initAdapter.
                        if ("1".equals(taskList.get(i).status)) {
                            taskList.get(i).btnText = ResourceUtils.readStrResToStr(VpnTaskActivity.this, R.string.vpn_claimed);
                        }
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int error, String msg) {
                // Only network errors show the overlay; other failures leave the screen unchanged.
                if (ErrorEnum.NET.getId() == error) {
                    rlRootError.setVisibility(View.VISIBLE);
                }
            }
        });
        vpnTaskNetHelper.getVpnTastTime(this, null);
    }

    /**
     * Removes each registration made in onCreate and init so the singletons stop calling back into
     * a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventbusUtils.unregister(this);
        VpnManager.getInstance().isOnCreatTask = false;
        VpnManager.getInstance().removeVpnConnectMonitorListener(vpnConnectListener);
        VpnTimeManager.getInstance().removeTimeMonitorListener(this);
        // Alpha 00 makes the status bar colour fully transparent as the screen closes.
        ActivityUtil.setStatusBarColor(this, Color.parseColor("#004caf50"), true);
    }

    /**
     * Refuses to connect when the countdown is at or below zero; otherwise starts a connection and
     * plays the animation to its 0.3 pause, or shows the connected state if the agent is already
     * connected.
     */
    private void startVpn() {
        if (VpnTimeManager.getInstance().getTime() <= 0) {
            ToastUtil.show(this, R.string.vpn_notime_tx_tip);
            return;
        }

        MLogUtil.d("mtest", "startVpn VpnAgent.getInstance(this).isConnected()  : " + VpnAgent.getInstance(this).isConnected());
        if (!VpnAgent.getInstance(this).isConnected()) {
            // The last argument is false here, while the retry dialog passes true.
            VpnManager.getInstance().startVpn(this, VpnTaskActivity.class, false);
            setConnState(VPNStateEnum.CONNECTING);
            lottiePercent = 0.3f;
            lottieVConn.playAnimation();
            MLogUtil.d("mtest", "startVpn 正在连接...");
        } else {
            MLogUtil.d("mtest", "startVpn 已经连接");
            setConnState(VPNStateEnum.CONNECTED);
            // No animation starts here; setConnState(CONNECTED) has already set progress to 1.
            lottiePercent = 1f;
        }

    }

    /**
     * Set in onStop to whether the tunnel was up just before it was disconnected; onResume
     * reconnects when it is true.
     */
    protected boolean isConnect = false;
    /**
     * Sets button style, text, tag and enabled state, the header and status-bar colour, and the
     * animation progress for each state; any other state changes nothing.
     */
    private void setConnState(VPNStateEnum state) {
        // ERROR is shown the same as CONNECTED and tagged CONNECTED, so the next tap disconnects.
        if (VPNStateEnum.CONNECTED == state || VPNStateEnum.ERROR == state) {
            GradientDrawable shapeDrawable = ShapeDrawableUtil.getShapeDrawable(this, 16, "#ffffff");
            btnConn.setBackground(shapeDrawable);
            btnConn.setTextColor(Color.parseColor("#61000000"));
            btnConn.setText(ResourceUtils.readStrResToStr(VpnTaskActivity.this, R.string.vpn_dis_conn));
            btnConn.setTag(VPNStateEnum.CONNECTED);
            btnConn.setEnabled(true);
            rlTop.setBackgroundColor(Color.parseColor("#4caf50"));
            ActivityUtil.setStatusBarColor(this, Color.parseColor("#4caf50"), false);
            lottieVConn.setProgress(1f);
        } else if (VPNStateEnum.DIS_CONNECTED == state) {
            GradientDrawable shapeDrawable = ShapeDrawableUtil.getShapeDrawable(this, 16, "#ffffff");
            btnConn.setBackground(shapeDrawable);
            btnConn.setTextColor(Color.parseColor("#ff6d00"));
            btnConn.setText(ResourceUtils.readStrResToStr(this, R.string.vpn_conn));
            btnConn.setTag(VPNStateEnum.DIS_CONNECTED);
            btnConn.setEnabled(true);
            rlTop.setBackgroundColor(Color.parseColor("#455a64"));
            ActivityUtil.setStatusBarColor(this, Color.parseColor("#455a64"), false);
            lottieVConn.setProgress(0f);
            // Cancelling after resetting to 0 stops any paused or running playback so a later
            // connect starts from the beginning.
            lottieVConn.cancelAnimation();
        } else if (VPNStateEnum.CONNECTING == state) {
            // CONNECTING leaves the tag as it was and disables the button, so no tap can reach the
            // tag check until another state enables it.
            btnConn.setBackground(null);
            btnConn.setTextColor(Color.parseColor("#99ffffff"));
            btnConn.setText(ResourceUtils.readStrResToStr(this, R.string.vpn_connecting));
            btnConn.setEnabled(false);
            rlTop.setBackgroundColor(Color.parseColor("#455a64"));
            ActivityUtil.setStatusBarColor(this, Color.parseColor("#455a64"), false);
        }
    }

    /**
     * Request code 1 is the VPN permission result from onAuth; request code 274 is a login result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                ALog.d("vpn", "VpnManager.onActivityResult ok");
                // Permission granted: the agent connects straight away.
                VpnAgent.getInstance(this).connect(false);
            } else {
                ALog.d("vpn", "VpnManager.onActivityResult cancle");
                // Permission refused: the pending attempt is dropped and the button goes back to
                // Connect.
                VpnManager.getInstance().disconnect(this);
                setConnState(VPNStateEnum.DIS_CONNECTED);
            }

        } else if (requestCode == 274) {
            //1 为登录成功
            if (resultCode == 1) {
                needOpenLogin = true;
                if(SlaveBridge.getInstance().getBridgeManagerImpl() == null){
                    return;
                }
                SlaveBridge.getInstance().getBridgeManagerImpl().getVPNAgencyImp().setLoginSuc("vpn_task");
                btnLogin.setVisibility(View.GONE);
                MLogUtil.d("mtest", "login suc");
            } else if (resultCode == RESULT_OK) {
                MLogUtil.d("mtest", "login fail");
            }
            // The login tag is cleared for every login result code.
            callLoginTag = "";
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reconnects if onStop disconnected a live tunnel, and completes the daily share report once
     * the user comes back from the share sheet.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MLogUtil.d("mtest", " VpnTaskActivity onResume  isConnect: " + isConnect);
        if (isConnect)
            VpnManager.getInstance().startVpn(this, VpnTaskActivity.class, false);
        if (isClickDailyShare){
            isClickDailyShare = false;
            // Index 1 is the share row; the flag is cleared first so the task is reported only
            // once per share click.
            reportVpnTask(1);
        }
    }

    /**
     * Disconnects the tunnel when this screen stops unless VpnManager's isOnResumeMain flag is
     * set, remembering whether it was connected; the flag is then reset for the next stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        MLogUtil.d("mtest", " VpnTaskActivity onStop");
        ALog.d("vpn", "VpnManager.onStop" + VpnManager.getInstance().isOnResumeMain);
        if (!VpnManager.getInstance().isOnResumeMain) {
            isConnect = VpnAgent.getInstance(this).isConnected();
            VpnManager.getInstance().disconnect(this);
        }

        VpnManager.getInstance().isOnResumeMain = false;
    }

    /**
     * Refreshes the daily free-time label from each tick and disconnects with a toast when the
     * time runs out.
     */
    @Override
    public void onTimeChange(int page, int times) {
        if (vpnTaskTimeBean == null) {
            return;
        }
        try {
            // Subtracts the invite reward from the remaining time: page 5400 with time_invite
            // "1800" gives 3600; a negative result leaves the label unchanged.
            int time_today = page - Integer.valueOf(vpnTaskTimeBean.getTime_invite());
            if (time_today < 0) {
                return;
            }
            String timeStr = VpnTimeManager.getDate(time_today) + ResourceUtils.readStrResToStr(this, R.string.vpn_daily_free_usage_time_hint);
            tvFreeUsageTime.setText(timeStr);

            // Only a tick with page at or below 0 and times equal to 1 disconnects, so other ticks
            // at zero only update the label.
            if (page <= 0 && times == 1) {
                VpnManager.getInstance().disconnect(this);
                ToastUtil.show(this, ResourceUtils.readStrResToStr(this, R.string.vpn_notime_tx_tip));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the formatted remaining time exactly as VpnTimeManager sends it.
     */
    @Override
    public void onTimeChangeStr(String timeStr) {
        tvVpnTimeRemain.setText(timeStr);
    }

    /**
     * Reads only the drawable's size (inJustDecodeBounds decodes no pixels) and scales the icon to
     * the screen width minus 16dp, keeping the aspect ratio.
     */
    private void setIconSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeResource(getResources(), R.drawable.vpn_task_time, options);
            int originWidth = options.outWidth;
            int originHeight = options.outHeight;
            int actualRenderWidth = ScreenUtils.getScreenWidth(this) - ScreenUtils.dipConvertPx(this, 16);
            ivIcon.getLayoutParams().width = actualRenderWidth;
            // Example: a 720x360 drawable on a 1080px-wide screen where 16dp is 48px gives a width
            // of 1032 and a height of 360*1032/720 = 516.
            ivIcon.getLayoutParams().height = (int) (originHeight * actualRenderWidth * 1.0f / originWidth);
            ivIcon.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * If the main activity has not been initialized, opens the loading activity by component name,
     * finishes this one and returns true; otherwise returns false and does nothing.
     */
    private boolean deal_not_static_back() {
        if (!MainActivity.Companion.getMainActivity_init()) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing instance of the target
            // from the task before it is shown.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setComponent(new ComponentName(getPackageName(), "com.download.ytb.start.LoadingActivity"));
            startActivity(intent);
            finish();
            System.gc();
            return true;
        }
        return false;
    }
}
