/*
 * Short invitation event screen with a rules dialog, a title whose friend count is formatted as 0,
 * and a four-column grid of fixed friend entries. Whether the user has joined is kept as a
 * timestamp in MMKV under a fixed key, with -1 meaning not joined. The first tap on the invite
 * layout stores the current time, and later taps open a share dialog.
 */
package com.download.ytb.pullnew;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.download.ytb.pullnew.adapter.PullNewFixedFriendsAdapter;
import com.download.ytb.share.SharePullNewDialogUtils;
import com.download.ytb.start.BaseActivity;
import com.download.ytb.view.MaxRecyclerView;
import com.download.ytb.view.pullnew.PullNewRulesDialog;
import com.download.ytbgp.R;

import us.zaltemex.common.utils.MMKVUtils;

public class ShortPullNewActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout pullNewFriendLayout;
    private RelativeLayout pullNewFriendSuccessLayout;
    private TextView pullNewFriendTitle;
    private TextView pullNewFriendDesc;
    private LinearLayout pullNewFriendCountLayout;
    private TextView pullNewFriendCountH;
    private TextView pullNewFriendCountMin;
    private TextView pullNewFriendCountS;
    private TextView pullNewFriendTimeoutDesc;
    private LinearLayout pullNewFriendInviteLayout;
    private TextView pullNewFriendInvite;
    private MaxRecyclerView pullNewRcy;

    private PullNewFixedFriendsAdapter pullNewFixedFriendsAdapter;

    /**
     * -1 means no invite tap is recorded. Otherwise it holds the milliseconds of the first tap.
     * Because it is persisted, it survives restarts of the screen and the app.
     */
    private long timeStamp;

    /**
     * When true, tapping the invite layout closes the screen instead of inviting.
     */
    private boolean isEventEnd = false;

    private Handler countDownHandler;
    private int countDownH = 8;
    private int countDownM = 0;
    private int countDownS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_short_pull_new);
        setStatusBarColor(0xFF651FFF, true);
        initView();
        initData();

    }

    private void initView() {
        // Read before initData and any click, so both see the stored value. -1 is returned when
        // the key was never written.
        timeStamp = MMKVUtils.getLong("v2mate_short_pull_new_key", -1L);

        pullNewFriendLayout = findViewById(R.id.short_pull_new_friend_layout);
        pullNewFriendSuccessLayout = findViewById(R.id.short_pull_new_friend_success_layout);
        pullNewFriendTitle = findViewById(R.id.short_pull_new_friend_title);
        pullNewFriendDesc = findViewById(R.id.short_pull_new_friend_desc);
        pullNewFriendCountLayout = findViewById(R.id.short_pull_new_friend_count_layout);
        pullNewFriendCountH = findViewById(R.id.short_pull_new_friend_count_h);
        pullNewFriendCountMin = findViewById(R.id.short_pull_new_friend_count_min);
        pullNewFriendCountS = findViewById(R.id.short_pull_new_friend_count_s);
        pullNewFriendTimeoutDesc = findViewById(R.id.short_pull_new_friend_timeout_desc);
        pullNewFriendInviteLayout = findViewById(R.id.short_pull_new_friend_invite_layout);
        pullNewFriendInvite = findViewById(R.id.short_pull_new_friend_invite);

        pullNewRcy = findViewById(R.id.short_pull_new_rcy);
        pullNewFixedFriendsAdapter = new PullNewFixedFriendsAdapter(this);
    }

    private void initData() {
        findViewById(R.id.short_pull_new_back).setOnClickListener(this);

        findViewById(R.id.short_pull_new_rules).setOnClickListener(this);
        pullNewFriendInviteLayout.setOnClickListener(this);
        findViewById(R.id.short_pull_new_friend_to_wallet_layout).setOnClickListener(this);

        // The format argument fills the friend count in the title with "0".
        pullNewFriendTitle.setText(getString(com.syrenor.spn.R.string.pull_new_short_friends_text, String.valueOf(0)));

        // A GridLayoutManager with span 4 places four entries per row.
        pullNewRcy.setLayoutManager(new GridLayoutManager(this, 4));
        pullNewRcy.setAdapter(pullNewFixedFriendsAdapter);

        if (timeStamp == -1L) {
            getString(com.syrenor.spn.R.string.pull_new_short_dialog_success_title_text);
            getString(com.syrenor.spn.R.string.pull_new_short_dialog_success_text);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.short_pull_new_back:
                finish();
                break;
            case R.id.short_pull_new_rules:
                new PullNewRulesDialog(this, getString(com.syrenor.spn.R.string.pull_new_short_dialog_tielt_text), getString(com.syrenor.spn.R.string.pull_new_short_dialog_desc_text)).show();
                break;
            case R.id.short_pull_new_friend_invite_layout:
                if (isEventEnd) {
                    finish();
                } else {
                    // Example: on a first visit timeStamp is -1, so the first tap only stores,
                    // say, 1000 and shows nothing. The second tap sees 1000 and opens the share
                    // dialog.
                    if (timeStamp != -1L) {
                        new SharePullNewDialogUtils(this, com.syrenor.spn.R.string.pull_new_share_other_text).showDialog();
                    } else {
                        timeStamp = System.currentTimeMillis();
                        MMKVUtils.putLong("v2mate_short_pull_new_key", timeStamp);
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message, so nothing queued on the
        // handler runs after the screen is gone.
        if (countDownHandler != null) {
            countDownHandler.removeCallbacksAndMessages(null);
        }
    }
}
