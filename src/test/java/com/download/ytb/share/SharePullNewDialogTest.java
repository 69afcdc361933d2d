/*
 * Opens ShortPullNewActivity and taps its invite button twice: the first tap only records the
 * event start in MMKV, the second shows the share sheet dialog. Rows of the sheet are then clicked
 * by adapter position, and the started intent or the toast is checked for each. One messaging
 * package is registered with the shadow package manager beforehand so that its row finds an
 * installed app.
 */
package com.download.ytb.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.download.ytb.pullnew.ShortPullNewActivity;
import com.download.ytbgp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import us.zaltemex.common.utils.MMKVUtils;

@RunWith(RobolectricTestRunner.class)
public class SharePullNewDialogTest {

    /**
     * On the short invite event the first invite tap only starts the event; the next one
     * opens the share sheet. An installed app (WhatsApp) gets the invite text in its share screen,
     * a missing one (Xender) only a toast, SMS opens the composer.
     */
    @Test
    public void inviteSheetOffersTheInstalledApps() {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // A bare PackageInfo with only the package name is enough for the package manager to
        // report the app as installed.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);

        ShortPullNewActivity activity = Robolectric.buildActivity(ShortPullNewActivity.class).setup().get();
        View invite = activity.findViewById(R.id.short_pull_new_friend_invite_layout);
        invite.performClick();
        assertNull(ShadowDialog.getLatestDialog());
        // The key leaves its -1 default once the first tap has started the event.
        assertNotEquals(-1L, MMKVUtils.getLong("v2mate_short_pull_new_key", -1L));

        invite.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        RecyclerView cells = sheet.findViewById(R.id.share_pull_new_rcy);
        cells.measure(0, 0);
        // Laid out by hand so each position gets a view holder; the sheet must offer 6 targets.
        cells.layout(0, 0, 900, 1200);
        assertEquals(6, cells.getAdapter().getItemCount());

        // Position 0 is the installed app: its share intent goes straight to that app's contact
        // picker with the invite link in EXTRA_TEXT.
        cells.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp.ContactPicker", sent.getComponent().getClassName());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("https://d.server.example/share"));

        // Position 2 names an app that is not installed, so after the idle no activity has started
        // and only a toast is shown.
        cells.findViewHolderForAdapterPosition(2).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Xender is not installed", ShadowToast.getTextOfLatestToast());

        // Position 3 is SMS: an ACTION_SENDTO intent carrying the link in the sms_body extra.
        cells.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getStringExtra("sms_body").contains("https://d.server.example/share"));
    }
}
