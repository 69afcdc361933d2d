/*
 * Displays the privacy policy layout with swipe-back enabled. The toolbar's navigation icon is the
 * only registered click source, and tapping it finishes the activity.
 */
package com.download.ytb.my;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.download.ytb.swipefinish.SwipeBackActivity;
import com.download.ytbgp.R;

public class PrivacyPolicyActivity extends SwipeBackActivity implements View.OnClickListener{
    private Toolbar privacyPolicyToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_policy);
		getSwipeBackLayout().setEdgeTrackingEnabled(1);
		privacyPolicyToolbar = (Toolbar)findViewById(R.id.privacy_policy_toolbar);
		privacyPolicyToolbar.setNavigationOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        PrivacyPolicyActivity.this.finish();
    }
}
