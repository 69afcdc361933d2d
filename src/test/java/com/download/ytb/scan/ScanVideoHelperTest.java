/*
 * Tests the video scan against a fake MediaStore provider whose rows live in a static list that
 * each test fills. The helper gets called both through the Videos tab of My files and directly
 * with a sort key. The tab test adds five rows: the expected list leaves out the row in ".private"
 * and the row whose file was never created, and it lists the rest newest first before re-sorting
 * A-Z and Z-A from the toolbar. Other tests check that a denied storage permission yields nothing
 * and that a size above int range survives.
 */
package com.download.ytb.scan;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;


import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.download.ytb.myfile.MyFileActivityTest;
import com.download.ytb.myfile.video.VideoCardAdapter;
import com.download.ytb.myfile.video.VideoFragment;
import com.download.ytbgp.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import us.zaltemex.common.utils.MMKVUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * My files' Videos tab over MediaStore: files in a ".private" folder and gone files are left
 * out; the list comes by date and is re-sorted from the toolbar, the key kept for the next scan.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanVideoHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The rows the "media" provider answers with: _id, _data, _display_name, duration, _size, date_modified. */
    private static final List<Object[]> rows = new ArrayList<>();

    public static class FakeMediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every answer is built from the caller's projection, and MatrixCursor.addRow throws when
         * a row's length differs from the column count. The scan must therefore ask for exactly
         * the six columns of the rows. Only URIs containing "video" get rows; any other query gets
         * an empty cursor.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] row : uri.toString().contains("video") ? rows : new ArrayList<Object[]>()) {
                c.addRow(row);
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registering under MediaStore.AUTHORITY routes the app's MediaStore queries to this fake
        // provider.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        rows.clear();
    }

    /**
     * The file is created on disk so that a check for the file's existence passes. Every row gets
     * a size of 1000 and a modification time given in seconds.
     */
    private void addVideo(long id, File file, String name, int duration, long modifiedSeconds) throws Exception {
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        rows.add(new Object[]{id, file.getAbsolutePath(), name, duration, 1000, modifiedSeconds});
    }

    @Test
    public void myFilesVideosTabListsTheVisibleVideosAndSortsThem() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File dir = tmp.newFolder("Download");
        // With modification times of 300, 200 and 100, date order is Apple, cherry, banana. The
        // ".private" row at 400 and the never-created "gone" file at 500 must not appear even
        // though they are newer.
        addVideo(1, new File(dir, "b.mp4"), "banana.mp4", 5000, 100);
        addVideo(2, new File(dir, "a.mp4"), "Apple.mp4", 7000, 300);
        addVideo(3, new File(dir, "c.mp4"), "cherry.mp4", 9000, 200);
        addVideo(4, new File(dir, ".private/d.mp4"), "hidden.mp4", 9000, 400);
        rows.add(new Object[]{5, new File(dir, "gone.mp4").getAbsolutePath(), "gone.mp4", 9000, 1000, 500});

        FragmentActivity a = MyFileActivityTest.open();
        // Scans the activity's fragments for the Videos tab; if more than one matched, the last
        // would be kept.
        VideoFragment videos = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoFragment) videos = (VideoFragment) f;
        }
        VideoCardAdapter adapter = videos.getVideoCardAdapter();
        // newest modification first
        MyFileActivityTest.waitFor("videos by date", () ->
                names("Apple.mp4", "cherry.mp4", "banana.mp4").equals(names(adapter.getVideoBeanList())));

        ((ViewPager) a.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Switching tabs starts another date-ordered scan, and this pause lets it finish first so
        // it cannot overwrite the A-Z result.
        Thread.sleep(300); // the tab's own rescan (still by date) lands first
        ShadowLooper.idleMainLooper();
        MyFileActivityTest.toolbarItem(a, R.id.sort_by_a_z);
        MyFileActivityTest.waitFor("videos A-Z", () ->
                names("Apple.mp4", "banana.mp4", "cherry.mp4").equals(names(adapter.getVideoBeanList())));
        MyFileActivityTest.toolbarItem(a, R.id.sort_by_z_a);
        MyFileActivityTest.waitFor("videos Z-A", () ->
                names("cherry.mp4", "banana.mp4", "Apple.mp4").equals(names(adapter.getVideoBeanList())));
        // The chosen sort key is stored in MMKV under video_fragment_sort_type, so the next scan
        // uses it.
        assertEquals("name_z_a", MMKVUtils.getString("video_fragment_sort_type", "add_time"));
    }

    @Test
    public void nothingWithoutTheStoragePermission() throws Exception {
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        addVideo(1, new File(tmp.newFolder("Movies"), "a.mp4"), "a.mp4", 5000, 100);
        // A row exists, yet without the permission the scan returns an empty list.
        assertEquals(0, ScanVideoHelper.getInstance().getVideoList(app, "add_time").size());
    }

    /** A video over 2 GB is listed with its whole size. */
    @Test
    public void aVideoOverTwoGigabytesKeepsItsSize() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File big = new File(tmp.newFolder("Movies"), "big.mp4");
        big.createNewFile();
        // 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647), so a size read or kept as an
        // int would not come back unchanged.
        rows.add(new Object[]{1, big.getAbsolutePath(), "big.mp4", 5000, 3_000_000_000L, 100});
        assertEquals(3_000_000_000L, ScanVideoHelper.getInstance().getVideoList(app, "add_time").get(0).getSize());
    }

    private static List<String> names(String... names) {
        List<String> list = new ArrayList<>();
        for (String n : names) list.add(n);
        return list;
    }

    private static List<String> names(List<VideoBean> beans) {
        List<String> list = new ArrayList<>();
        for (VideoBean b : beans) list.add(b.getDisplayName());
        return list;
    }
}
