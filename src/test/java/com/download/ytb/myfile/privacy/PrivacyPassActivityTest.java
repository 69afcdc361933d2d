/*
 * Drives the vault flow end to end through My files with Robolectric. The first test moves a
 * finished download into the ".private" subfolder and checks that its file and database row
 * follow. It then sets a 4-digit password and uses that same password to unlock the vault, so the
 * calls must run in that order. The second test builds vault rows straight in the database and
 * drops two of them in a row. Both tests share the download table with MyFileActivityTest's
 * helpers, which is why each one first calls forgetDownloads.
 */
package com.download.ytb.myfile.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.download.ytb.myfile.MyFileActivityTest;
import com.download.ytb.utils.PrivacyPassUtils;
import com.download.ytbgp.R;
import com.syrenor.dao.DaoUtils;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.settings.MainPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * The vault from My files: a finished video moved into it from its row menu; the lock
 * button sets a 4-digit password typed twice (then the e-mail screen), later opens the vault
 * only with that password, showing "forgot" after 3 wrong tries; the vault lists the video.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPassActivityTest {

    @Test
    public void fileMovedIntoTheVaultWhichIsLockedAndUnlockedWithThePassword() throws Exception {
        File dir = Files.createTempDirectory("vault").toFile();
        // Pointing the download folder at a fresh temp directory keeps files from other tests out
        // of this list and makes the ".private" path below predictable.
        MainPreference.INSTANCE.setDefaultDownloadDir(dir.getAbsolutePath());
        PrivacyPassUtils.savePassword("");
        MyFileActivityTest.forgetDownloads();
        MyFileActivityTest.finished(dir, "secret.mp4");

        Activity myFiles = MyFileActivityTest.open();
        RecyclerView rc = myFiles.findViewById(R.id.download_rc);
        // One finished file gives an item count of 2, and its row is read at position 1.
        MyFileActivityTest.waitFor("row", () -> rc.getAdapter().getItemCount() == 2);
        MyFileActivityTest.rowMenu(MyFileActivityTest.laidOutRow(rc, 1), R.id.add_to_private);
        File hidden = new File(dir, ".private/secret.mp4");
        // The move counts as done only once the file sits in ".private" and My files shows its
        // empty layout, because the row has left the visible list.
        MyFileActivityTest.waitFor("file in .private", () -> hidden.exists()
                && myFiles.findViewById(R.id.no_file_layout).getVisibility() == View.VISIBLE);
        assertTrue(!new File(dir, "secret.mp4").exists());

        // No password yet: the lock button asks to set one.
        MyFileActivityTest.toolbarItem(myFiles, R.id.private_file);
        // The activity is built from the intent My files actually started, so it gets whatever
        // extras tell it whether to set or to check the password.
        Activity set = Robolectric.buildActivity(PrivacyPassActivity.class,
                shadowOf(myFiles).getNextStartedActivity()).setup().get();
        type(set, "1234");
        // After the first four digits the screen stays open and only changes its title, asking for
        // the digits again.
        assertEquals(set.getString(com.syrenor.spn.R.string.privacy_pass_set_again_title), title(set));
        type(set, "1234");
        // Idling the main looper lets the confirmed password finish its work before the started
        // activity and the stored password are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PrivacyPassEmailActivity.class.getName(),
                shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1234", PrivacyPassUtils.getPassword());

        // Locked: a wrong password keeps it shut and shows "forgot" after the third try.
        MyFileActivityTest.toolbarItem(myFiles, R.id.private_file);
        Activity lock = Robolectric.buildActivity(PrivacyPassActivity.class,
                shadowOf(myFiles).getNextStartedActivity()).setup().get();
        ShadowActivity shadowLock = shadowOf(lock);
        TextView forgot = lock.findViewById(R.id.pass_forgot);
        // "forgot" stays hidden before each of the three wrong tries and appears only after the
        // third.
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, forgot.getVisibility());
            type(lock, "0000");
        }
        assertEquals(View.VISIBLE, forgot.getVisibility());
        // Wrong passwords start no activity, so the vault stays shut.
        assertNull(shadowLock.getNextStartedActivity());

        type(lock, "1234");
        Intent opened = shadowLock.getNextStartedActivity();
        assertEquals(PrivacyFileActivity.class.getName(), opened.getComponent().getClassName());
        Activity vault = Robolectric.buildActivity(PrivacyFileActivity.class, opened).setup().get();
        RecyclerView list = vault.findViewById(R.id.privacy_file_rcy);
        MyFileActivityTest.waitFor("vault list", () -> list.getAdapter().getItemCount() == 2);
        // forgetDownloads left only the moved download, so the first row of the table is its row.
        DownloadItemData row = DaoUtils.INSTANCE.getDownloadSession().getDownloadItemDataDao().queryBuilder().list().get(0);
        assertTrue(row.privateStatus());
        // The row's parent folder now points at the ".private" directory, not the original
        // download folder.
        assertEquals(hidden.getParent(), row.getParentFolder());
    }

    /** Two vault rows whose files are gone, dropped one after the other before the list reloads, leave the third. */
    @Test
    public void goneRowsDroppedOneAfterAnotherLeaveTheRest() throws Exception {
        File dir = Files.createTempDirectory("vault").toFile();
        MyFileActivityTest.forgetDownloads();
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4"}) {
            DownloadItemData d = MyFileActivityTest.row(dir, name, DownloadItemData.Status.Succeeded.INSTANCE, "http://127.0.0.1/" + name);
            d.setPrivateStatus(true);
            DaoUtils.INSTANCE.getDownloadSession().getDownloadItemDataDao().update(d);
        }
        Activity vault = Robolectric.buildActivity(PrivacyFileActivity.class).setup().get();
        RecyclerView list = vault.findViewById(R.id.privacy_file_rcy);
        // With no item animator, removals take effect without animation, so positions read right
        // after a drop already reflect the shortened list.
        list.setItemAnimator(null);
        MyFileActivityTest.waitFor("vault list", () -> list.getAdapter().getItemCount() == 4);
        // Dropping position 1 and then position 2 removes the first and third vault rows, because
        // the former third row shifts up into position 2. That leaves a count of 2, with "b.mp4"
        // at position 1.
        drop(MyFileActivityTest.laidOutRow(list, 1));
        drop(MyFileActivityTest.laidOutRow(list, 2));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("b.mp4", ((TextView) MyFileActivityTest.laidOutRow(list, 1).findViewById(R.id.item_privacy_name)).getText().toString());
    }

    /**
     * A tap on the row opens a confirm dialog, and confirming it drops the row.
     */
    private static void drop(View row) {
        row.findViewById(R.id.item_privacy_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.myfiles_dialog_confirm).performClick();
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.pass_title)).getText().toString();
    }

    /**
     * Each digit is pressed on the on-screen keypad by matching the button text.
     */
    private static void type(Activity a, String digits) {
        for (char c : digits.toCharArray()) {
            click(a.findViewById(R.id.pass_view), String.valueOf(c));
        }
    }

    /**
     * Searches the view tree depth first and clicks the first Button whose text equals text. It
     * returns false when none matches, and type ignores that result, so a missing key is skipped
     * without a failure.
     */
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
