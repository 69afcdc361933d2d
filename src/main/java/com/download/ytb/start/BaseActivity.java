/*
 * Base for the app's fragment activities: onCreate sets a white status bar with the light flag off
 * and applies the saved language. The one-argument startActivity, the two-argument
 * startActivityForResult and finish each add the app's open or close animations.
 */
package com.download.ytb.start;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.common.unit.util.ActivityUtil;
import com.download.ytb.utils.LanguageUtil;
import com.download.ytbgp.R;

public class BaseActivity extends FragmentActivity {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(Color.WHITE, false);
        LanguageUtil.setLanguage(this);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // overridePendingTransition must come right after the start or finish call, because it
        // applies to the transition that call has just queued.
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }


    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    public void setStatusBarColor(@ColorInt int color, boolean isDark) {
        ActivityUtil.setStatusBarColor(this, color, isDark);
    }
}
