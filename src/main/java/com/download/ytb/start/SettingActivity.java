/*
 * Settings screen that can be closed by swiping: it inflates act_setting, finds its
 * SettingsFragment by tag and calls setEdgeTrackingEnabled(1).
 */
package com.download.ytb.start;

import android.os.Bundle;

import com.download.ytb.settings.SettingsFragment;
import com.download.ytb.swipefinish.SwipeBackActivity;
import com.download.ytbgp.R;

public class SettingActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting);
        // Found by tag, so act_setting must add the fragment under that tag; otherwise the field
        // stays null.
        mSettingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(getString(com.syrenor.spn.R.string.tag_setting_fragment));
        getSwipeBackLayout().setEdgeTrackingEnabled(1);
    }

    SettingsFragment mSettingsFragment;
}
