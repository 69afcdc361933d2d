package com.download.ytb.myfile.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.download.ytb.utils.PrivacyPassUtils;
import com.download.ytbgp.R;
import com.syrenor.spn.settings.MainPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * The vault's password screen: a 4-digit password set by typing it twice (then the e-mail screen),
 * the vault opened only with that password, the "forgot" link after 3 wrong tries.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPassActivityTest {

    @Test
    public void setTwiceThenLockedAndUnlockedWithThePassword() {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Download");
        dir.mkdirs();
        MainPreference.INSTANCE.setDefaultDownloadDir(dir.getAbsolutePath());
        PrivacyPassUtils.savePassword("");

        // No password yet: the vault menu item asks to set one (MyFileFragment's private_file).
        Activity set = Robolectric.buildActivity(PrivacyPassActivity.class,
                PrivacyPassActivity.newIntent(RuntimeEnvironment.getApplication(), true, false)).setup().get();
        type(set, "1234");
        assertEquals(set.getString(com.syrenor.spn.R.string.privacy_pass_set_again_title), title(set));
        type(set, "1234");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadowSet = Shadows.shadowOf(set);
        assertEquals(PrivacyPassEmailActivity.class.getName(),
                shadowSet.getNextStartedActivity().getComponent().getClassName());
        assertEquals("1234", PrivacyPassUtils.getPassword());

        // Locked: a wrong password keeps it shut and shows "forgot" after the third try.
        Activity lock = Robolectric.buildActivity(PrivacyPassActivity.class,
                PrivacyPassActivity.newIntent(RuntimeEnvironment.getApplication(), false, false)).setup().get();
        ShadowActivity shadowLock = Shadows.shadowOf(lock);
        TextView forgot = lock.findViewById(R.id.pass_forgot);
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, forgot.getVisibility());
            type(lock, "0000");
        }
        assertEquals(View.VISIBLE, forgot.getVisibility());
        assertNull(shadowLock.getNextStartedActivity());

        type(lock, "1234");
        Intent opened = shadowLock.getNextStartedActivity();
        assertEquals(PrivacyFileActivity.class.getName(), opened.getComponent().getClassName());
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.pass_title)).getText().toString();
    }

    private static void type(Activity a, String digits) {
        for (char c : digits.toCharArray()) {
            click(a.findViewById(R.id.pass_view), String.valueOf(c));
        }
    }

    private static boolean click(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (click(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
