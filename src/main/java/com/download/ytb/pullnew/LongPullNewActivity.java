/*
 * Invitation reward screen with a scrolling ticker of rewards, the user's invited-friend count and
 * earnings total, and a ranking list. Each area is filled by its own BaseHttp request. Each
 * callback parses JSON with the shared Gson and accepts the result only when code is 0 and the
 * needed data and list are present. It then posts the UI update to the target view. Friend and
 * money data are requested only while logged in, and are requested again, along with the rank,
 * after a successful login result. The stored friend list feeds the dialog opened from either
 * counter.
 */
package com.download.ytb.pullnew;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.common.unit.ALog;
import com.common.unit.net.DefaultRequestCallback;
import com.common.unit.util.EventbusUtils;
import com.common.unit.util.MLogUtil;
import com.common.unit.util.ToastUtil;
import com.download.ytb.home.bean.EventbusEvents;
import com.download.ytb.login.LoginUtils;
import com.download.ytb.net.BaseHttp;
import com.download.ytb.pullnew.adapter.AutoPollAdapter;
import com.download.ytb.pullnew.adapter.PullNewRankAdapter;
import com.download.ytb.pullnew.bean.MoneyDataBean;
import com.download.ytb.pullnew.bean.RankBean;
import com.download.ytb.pullnew.bean.RewardBean;
import com.download.ytb.pullnew.bean.UserFriendBean;
import com.download.ytb.share.SharePullNewDialogUtils;
import com.download.ytb.start.BaseActivity;
import com.download.ytb.start.YtbApplication;
import com.download.ytb.utils.ResourceUtils;
import com.download.ytb.view.AutoPollRecycler;
import com.download.ytb.view.pullnew.PullNewFriendDialog;
import com.download.ytb.view.pullnew.PullNewRulesDialog;
import com.download.ytbgp.R;
import com.google.gson.Gson;

import java.util.List;

public class LongPullNewActivity extends BaseActivity implements View.OnClickListener {
    private final static String Tag = LongPullNewActivity.class.getName();
    private AutoPollRecycler pullNewAutoPoll;
    private AutoPollAdapter autoPollAdapter;
    private TextView pullNewRules;
    private LinearLayout pullNewShareLayout;
    private TextView pullNewShare;
    private TextView pullNewDesc;

    private LinearLayout pullNewFriendLayout;
    private TextView pullNewFriend;
    private TextView pullNewFriendNum;
    private LinearLayout pullNewEarnedLayout;
    private TextView pullNewEarned;
    private TextView pullNewEarnedNum;
    private TextView pullNewRcyTitle;
    private TextView pullNewRcyUser;
    private TextView pullNewRcyRank;
    private TextView pullNewRcyEarned;
    private RecyclerView pullNewRcy;
    private PullNewRankAdapter pullNewRankAdapter;
    private Gson gson;

    /**
     * Null until a friend request succeeds. While it stays null, a logged-in tap on either counter
     * does nothing.
     */
    private List<UserFriendBean.DataBean.ListBean> friendBeanList;
    /**
     * Overwritten by every parsed money response, even one that then fails the code check. The
     * posted runnable reads this field when it runs, not when it was posted.
     */
    private MoneyDataBean moneyDataBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_long_pull_new);
        setStatusBarColor(0xFF651FFF, true);
        // initView must run first, because initData uses the views, adapters and Gson it creates.
        initView();
        initData();
    }

    private void initView() {
        pullNewAutoPoll = findViewById(R.id.pull_new_auto_poll);
        autoPollAdapter = new AutoPollAdapter(this);
        pullNewRules = findViewById(R.id.pull_new_rules);
        pullNewShareLayout = findViewById(R.id.pull_new_share_layout);
        pullNewShare = findViewById(R.id.pull_new_share);
        pullNewDesc = findViewById(R.id.pull_new_desc);

        pullNewFriendLayout = findViewById(R.id.pull_new_friend_layout);
        pullNewFriend = findViewById(R.id.pull_new_friend);
        pullNewFriendNum = findViewById(R.id.pull_new_friend_num);
        pullNewEarnedLayout = findViewById(R.id.pull_new_earned_layout);
        pullNewEarned = findViewById(R.id.pull_new_earned);
        pullNewEarnedNum = findViewById(R.id.pull_new_earned_num);
        pullNewRcyTitle = findViewById(R.id.pull_new_rcy_title);
        pullNewRcyUser = findViewById(R.id.pull_new_rcy_user);
        pullNewRcyRank = findViewById(R.id.pull_new_rcy_rank);
        pullNewRcyEarned = findViewById(R.id.pull_new_rcy_earned);
        pullNewRcy = findViewById(R.id.pull_new_rcy);

        pullNewRankAdapter = new PullNewRankAdapter(this);
        gson = new Gson();
    }

    private void initData() {
        findViewById(R.id.pull_new_back).setOnClickListener(this);
        pullNewRules.setOnClickListener(this);
        pullNewShareLayout.setOnClickListener(this);
        pullNewFriendLayout.setOnClickListener(this);
        pullNewEarnedLayout.setOnClickListener(this);

        pullNewAutoPoll.setAdapter(autoPollAdapter);
        // Html.fromHtml renders the markup in the string resource as styled text.
        pullNewDesc.setText(Html.fromHtml(getString(com.syrenor.spn.R.string.pull_new_desc_text)));

        // Both counters show 0 until their responses arrive. They stay 0 when the user is logged
        // out.
        pullNewFriendNum.setText(String.valueOf(0));
        pullNewEarnedNum.setText(String.valueOf(0));
        pullNewRcy.setAdapter(pullNewRankAdapter);

        // The ticker and the rank list load whether or not the user is logged in.
        getAutoPollData();

        if (LoginUtils.getInstance().isLogin()) {
            getFriendListData();
            getMoneyData();
        } else {
            // While logged out, the rank adapter's login callback starts login. The result comes
            // back through onActivityResult.
            pullNewRankAdapter.setOnLoginListener(() -> LoginUtils.getInstance().loginYouTuBe(LongPullNewActivity.this));
        }

        getRank();
    }

    private void getAutoPollData() {
        BaseHttp.getRewardList(new DefaultRequestCallback() {
            @Override
            public void onResponse(String json) {
                if (!TextUtils.isEmpty(json)) {
                    RewardBean rewardBean = gson.fromJson(json, RewardBean.class);
                    // A response with a nonzero code or a missing list is dropped without notice.
                    // Only onFailure shows a message.
                    if (rewardBean != null && rewardBean.getCode() == 0 && rewardBean.getData() != null && rewardBean.getData().getList() != null) {
                        if (pullNewAutoPoll != null) {
                            // Posting moves the update onto the view's UI thread. The ticker is
                            // started only after the adapter holds the new list.
                            pullNewAutoPoll.post(() -> {
                                autoPollAdapter.setData(rewardBean.getData().getList());
                                pullNewAutoPoll.start();
                            });

                        }
                    }
                }
            }

            @Override
            public void onFailure(int code, String errMsg) {
                ALog.d(Tag, "errMsg:" + errMsg);
                // Each failed request shows its own toast, so a logged-in start with no network
                // can show four.
                ToastUtil.showToastCenter(LongPullNewActivity.this, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.net_error));
            }
        });
    }

    private void getFriendListData() {
        BaseHttp.getFriendList(new DefaultRequestCallback() {
            @Override
            public void onResponse(String json) {
                if (!TextUtils.isEmpty(json)) {
                    UserFriendBean userFriendBean = gson.fromJson(json, UserFriendBean.class);
                    if (userFriendBean != null && userFriendBean.getCode() == 0 && userFriendBean.getData() != null && userFriendBean.getData().getList() != null) {
                        // Stored before posting, so the counter shows the list size, e.g. 3
                        // entries display "3", and the friends dialog can later reuse the same
                        // list.
                        friendBeanList = userFriendBean.getData().getList();
                        if (pullNewFriendNum != null) {
                            pullNewFriendNum.post(() -> pullNewFriendNum.setText(String.valueOf(friendBeanList.size())));

                        }
                    }
                }
            }

            @Override
            public void onFailure(int code, String errMsg) {
                ALog.d(Tag, "errMsg:" + errMsg);
                ToastUtil.showToastCenter(LongPullNewActivity.this, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.net_error));
            }
        });
    }

    private void getMoneyData() {
        BaseHttp.getMoneyData(new DefaultRequestCallback() {
            @Override
            public void onResponse(String json) {
                if (!TextUtils.isEmpty(json)) {
                    moneyDataBean = gson.fromJson(json, MoneyDataBean.class);
                    if (moneyDataBean != null && moneyDataBean.getCode() == 0 && moneyDataBean.getData() != null) {
                        if (pullNewEarnedNum != null) {
                            pullNewEarnedNum.post(() -> pullNewEarnedNum.setText(moneyDataBean.getData().getTotal_moneynum()));
                        }
                    }
                }
            }

            @Override
            public void onFailure(int code, String errMsg) {
                ALog.d(Tag, "errMsg:" + errMsg);
                ToastUtil.showToastCenter(LongPullNewActivity.this, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.net_error));
            }
        });
    }

    private void getRank() {
        BaseHttp.getRank(new DefaultRequestCallback() {
            @Override
            public void onResponse(String json) {
                if (!TextUtils.isEmpty(json)) {
                    RankBean rankBean = gson.fromJson(json, RankBean.class);
                    if (rankBean != null && rankBean.getCode() == 0 && rankBean.getData() != null && rankBean.getData().getList() != null) {
                        if (pullNewRcy != null) {
                            // Only the adapter's data is replaced. Nothing is updated when the
                            // parsed list is missing.
                            pullNewRcy.post(() -> pullNewRankAdapter.setData(rankBean.getData().getList()));
                        }
                    }
                }
            }

            @Override
            public void onFailure(int code, String errMsg) {
                ALog.d(Tag, "errMsg:" + errMsg);
                ToastUtil.showToastCenter(LongPullNewActivity.this, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.net_error));
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Taps on ids not listed here fall through the switch with no effect.
        switch (v.getId()) {
            case R.id.pull_new_back:
                finish();
                break;
            case R.id.pull_new_rules:
                new PullNewRulesDialog(this, getString(com.syrenor.spn.R.string.pull_new_dialog_tielt_text), getString(com.syrenor.spn.R.string.pull_new_dialog_desc_text)).show();
                break;
            case R.id.pull_new_friend_layout:
            // The friend and earned counters share one handler and both open the friends dialog.
            case R.id.pull_new_earned_layout:
                if (LoginUtils.getInstance().isLogin()) {
                    if (friendBeanList != null) {
                        PullNewFriendDialog pullNewFriendDialog = new PullNewFriendDialog(this, friendBeanList);
                        // The dialog's remind button opens the same share dialog as the share
                        // layout.
                        pullNewFriendDialog.setOnRemindClickListener(() -> sharePullNew());
                        pullNewFriendDialog.show();
                    }
                } else {
                    LoginUtils.getInstance().loginYouTuBe(LongPullNewActivity.this);
                }
                break;
            case R.id.pull_new_share_layout:
                if (LoginUtils.getInstance().isLogin()) {
                    sharePullNew();
                } else {
                    LoginUtils.getInstance().loginYouTuBe(LongPullNewActivity.this);
                }
                break;
        }
    }

    private void sharePullNew() {
        new SharePullNewDialogUtils(this, com.syrenor.spn.R.string.pull_new_share_text).showDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // login request; result 1 means authorized, -1 means authorization failed
        if (requestCode == 274) {
            // On code 1, init reloads the login state before isLogin is checked. A LoginEvent
            // tagged "my" goes to other subscribers, then all three user-dependent lists reload.
            // Result codes other than 1 and -1 are ignored.
            if (resultCode == 1) {
                MLogUtil.d("mtest", "LongPullNewActivity onActivityResult  ");
                LoginUtils.getInstance().init();
                EventbusEvents.LoginEvent event = new EventbusEvents.LoginEvent();
                event.from = "my";
                EventbusUtils.post(event);
                if (LoginUtils.getInstance().isLogin()) {
                    getFriendListData();
                    getMoneyData();
                    getRank();
                }
            } else if (resultCode == -1) {
                com.syrenor.spn.ui.ToastUtil.show(YtbApplication.getContext(), ResourceUtils.readStrResToStr(R.string.authorize_fail));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pullNewAutoPoll != null) {
            // Stops the ticker's scrolling when the screen is destroyed.
            pullNewAutoPoll.stop();
        }
    }
}
