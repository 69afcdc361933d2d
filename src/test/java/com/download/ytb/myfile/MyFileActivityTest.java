/*
 * Tests My files through a helper set that other tests also use: creating download rows and files,
 * opening the screen by the class name BrowserUtil starts, laying out list rows and clicking
 * toolbar and row-menu items. Each test uses a fresh temp folder as the default download folder
 * and starts with an empty download table. The download database and the list of download items
 * that DownloadFileFacade holds stay alive for the whole process, so rows are inserted and deleted
 * through the DAO. The list's observers then see the changes. Each test ends by waiting until that
 * list matches the table and the main looper is idle.
 */
package com.download.ytb.myfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.download.ytbgp.R;
import com.syrenor.dao.DaoUtils;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.dao.gen.DownloadItemDataDao;
import com.syrenor.spn.BrowserUtil;
import com.syrenor.spn.download.DownloadFileFacade;
import com.syrenor.spn.settings.MainPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * My files, opened the way the browser menu, the download popup and the notification
 * open it (by class name): a finished download listed and played, pause all / resume all, a
 * rename refused for a name in use.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFileActivityTest {
    /**
     * New for each test, so rows from different tests never share a parent folder and status() can
     * match by folder.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("myfiles").toFile();
        MainPreference.INSTANCE.setDefaultDownloadDir(dir.getAbsolutePath());
        forgetDownloads();
    }

    /**
     * A test ends once the list shows the table, with no value posted and waiting: Robolectric
     * drops what the main looper holds at a test's end, and the process-wide list, whose posted
     * value was dropped, would never be posted to again in this JVM.
     */
    @After
    public void settle() throws Exception {
        listShowsTheTable();
    }

    /** Waits as {@link #settle} does; for other tests that open screens over the same list. */
    public static void listShowsTheTable() throws InterruptedException {
        // A one-element array, because the lambda must change the count and a captured local
        // cannot be reassigned.
        int[] still = {0};
        waitFor("the list to show the table", () -> {
            List<DownloadItemData> shown = DownloadFileFacade.Companion.instance().getDownloadItems().getValue();
            List<DownloadItemData> table = rows();
            // Matches by size and containment, so the order of the rows does not matter; the
            // looper must also be idle, so no newer value is still queued.
            boolean same = shown != null && shown.size() == table.size() && shown.containsAll(table)
                    && shadowOf(Looper.getMainLooper()).isIdle();
            // Any mismatch resets the count; more than 10 matching checks in a row, about 440 ms
            // at 40 ms a check, count as settled.
            still[0] = same ? still[0] + 1 : 0;
            return still[0] > 10;
        });
    }

    /** The download database stays open for the process (the app's start opens it): each test starts without rows. */
    public static void forgetDownloads() {
        DownloadItemDataDao dao = DaoUtils.INSTANCE.getDownloadSession().getDownloadItemDataDao();
        // deleteInTx rather than a raw delete, so the observers are told which rows went.
        dao.deleteInTx(dao.queryBuilder().list()); // tells the lists' observers which rows went
    }

    /**
     * Inserts straight into the table. mimeType is video/mp4 for a .mp4 title and application/zip
     * otherwise, and progress is 1000 only for Succeeded, else 0.
     */
    public static DownloadItemData row(File dir, String title, DownloadItemData.Status status, String url) {
        DownloadItemData d = new DownloadItemData();
        d.setTitle(title);
        d.setParentFolder(dir.getAbsolutePath());
        d.setMimeType(title.endsWith(".mp4") ? "video/mp4" : "application/zip");
        d.setUrl(url);
        d.setStatus(status);
        d.setProgress(status == DownloadItemData.Status.Succeeded.INSTANCE ? 1000 : 0);
        DaoUtils.INSTANCE.getDownloadSession().getDownloadItemDataDao().insert(d);
        return d;
    }

    public static DownloadItemData finished(File dir, String title) throws Exception {
        // The file is written before the row is inserted, so a Succeeded row always has its file
        // on disk.
        Files.write(new File(dir, title).toPath(), new byte[100]);
        return row(dir, title, DownloadItemData.Status.Succeeded.INSTANCE, "http://127.0.0.1/" + title);
    }

    /** Opens My files as BrowserUtil.openMyFileActivity does (the class named by its string). */
    public static FragmentActivity open() throws Exception {
        BrowserUtil.INSTANCE.openMyFileActivity(RuntimeEnvironment.getApplication());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends FragmentActivity> cls = (Class<? extends FragmentActivity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Checks first and idles only while the check fails, with a 30 s wall-clock deadline; on
     * timeout the error names what was awaited.
     */
    public static void waitFor(String what, BooleanSupplier check) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!check.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            Thread.sleep(40);
        }
    }

    public static View laidOutRow(RecyclerView rc, int position) {
        // Exact 1000 × 3000 specs force the RecyclerView to create its children. position is a
        // child index, which here equals the adapter position because the rows fit from the top;
        // with one download the adapter counts 2 items and the download is child 1.
        rc.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rc.layout(0, 0, 1000, 3000);
        return rc.getChildAt(position);
    }

    /** Clicks an item of the My files toolbar (its menu listener is MyFileFragment). */
    public static void toolbarItem(Activity a, int id) {
        MyFileFragment f = (MyFileFragment) ((FragmentActivity) a).getSupportFragmentManager()
                .findFragmentByTag(a.getString(com.syrenor.spn.R.string.tag_my_file_fragment));
        Toolbar toolbar = a.findViewById(R.id.my_file_toolbar);
        assertTrue(f.onMenuItemClick(toolbar.getMenu().findItem(id)));
    }

    /** Opens a row's menu (its "more" button) and picks an item; the menu closes as after a tap. */
    public static void rowMenu(View row, int id) {
        row.findViewById(R.id.download_edit).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's click listener directly, as a tap would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        // Calling the listener does not close the menu, so its dismiss listener is read from the
        // private mOnDismissListener field and called by hand.
        PopupMenu.OnDismissListener dismissed = ReflectionHelpers.getField(menu, "mOnDismissListener");
        if (dismissed != null) dismissed.onDismiss(menu);
    }

    private static List<DownloadItemData> rows() {
        return DaoUtils.INSTANCE.getDownloadSession().getDownloadItemDataDao().queryBuilder().list();
    }

    private DownloadItemData.Status status(String title) {
        for (DownloadItemData d : rows()) {
            // Title and parent folder must both match; null means no such row.
            if (title.equals(d.getTitle()) && dir.getAbsolutePath().equals(d.getParentFolder())) return d.getStatus();
        }
        return null;
    }

    @Test
    public void finishedDownloadIsListedAndOpensInThePlayer() throws Exception {
        finished(dir, "clip.mp4");
        Activity a = open();
        RecyclerView rc = a.findViewById(R.id.download_rc);
        // One finished download gives 2 adapter items.
        waitFor("row", () -> rc.getAdapter().getItemCount() == 2);
        View row = laidOutRow(rc, 1);
        assertEquals("clip.mp4", ((TextView) row.findViewById(R.id.video_name)).getText().toString());
        row.findViewById(R.id.download_root).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        // A tap on a finished video starts the details screen with the file's absolute path in
        // uri_video.
        assertEquals("com.download.ytb.details.VideoDetailsActiv", play.getComponent().getClassName());
        assertEquals(new File(dir, "clip.mp4").getAbsolutePath(), play.getStringExtra("uri_video"));
    }

    @Test
    public void pauseAllThenResumeAllFinishesTheDownloads() throws Exception {
        String base = StandInServer.start();
        // The size parameter is the byte count later checked as the downloaded file's length.
        row(dir, "one.bin", DownloadItemData.Status.Running.INSTANCE, base + "file/one.bin?size=300000");
        row(dir, "two.bin", DownloadItemData.Status.Paused.INSTANCE, base + "file/two.bin?size=200000");
        Activity a = open();
        RecyclerView rc = a.findViewById(R.id.download_rc);
        waitFor("two unfinished rows", () -> rc.getAdapter().getItemCount() == 3);

        toolbarItem(a, R.id.pause_all);
        // The toast reports the 2 unfinished downloads; the row that was already paused is counted
        // too.
        assertEquals(String.format(a.getString(com.syrenor.spn.R.string.toast_pause_all_2), 2), ShadowToast.getTextOfLatestToast());
        waitFor("both paused", () -> status("one.bin") == DownloadItemData.Status.Paused.INSTANCE
                && status("two.bin") == DownloadItemData.Status.Paused.INSTANCE);

        toolbarItem(a, R.id.resume_all);
        waitFor("both downloaded", () -> status("one.bin") == DownloadItemData.Status.Succeeded.INSTANCE
                && status("two.bin") == DownloadItemData.Status.Succeeded.INSTANCE);
        // Both files reaching their full size shows that resume-all downloaded them completely.
        assertEquals(300000, new File(dir, "one.bin").length());
        assertEquals(200000, new File(dir, "two.bin").length());
    }

    @Test
    public void renameToANameInUseIsRefused() throws Exception {
        finished(dir, "clip.mp4");
        // A file with this name exists on disk but not in the table, so the refusal comes from the
        // file check.
        Files.write(new File(dir, "taken.mp4").toPath(), new byte[7]);
        Activity a = open();
        RecyclerView rc = a.findViewById(R.id.download_rc);
        waitFor("row", () -> rc.getAdapter().getItemCount() == 2);

        rowMenu(laidOutRow(rc, 1), R.id.rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.rename_edit_filed)).setText("taken");
        dialog.findViewById(R.id.rename_save).performClick();

        // Refused: the error toast shows, the dialog stays open, both files keep their bytes and
        // the row keeps its status.
        assertEquals(a.getString(com.syrenor.spn.R.string.rename_failed_401), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(new File(dir, "clip.mp4").exists());
        assertEquals(7, new File(dir, "taken.mp4").length());
        assertEquals(DownloadItemData.Status.Succeeded.INSTANCE, status("clip.mp4"));
    }
}
