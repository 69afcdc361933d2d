/*
 * Shows the reward layout and places one RewardFragment in its container.
 */
package com.download.ytb.reward;

import android.os.Bundle;

import com.download.ytb.start.BaseActivity;
import com.download.ytbgp.R;

/** Hosts the reward centre (RewardFragment) for the main screen's "My" list. */
public class RewardActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_reward);
        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the old fragment and a second add would stack a copy. commitNow adds it
        // before onCreate returns.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.account_reward_container, new RewardFragment()).commitNow();
        }
    }
}
