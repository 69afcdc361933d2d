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


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The Videos tab's scan of MediaStore: files in a ".private" folder, gone files and files with no
 * duration are left out; the list comes sorted by the key the tab stores.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanVideoHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The rows the "media" provider answers with: _id, _data, _display_name, duration, _size, date_modified. */
    private static final List<Object[]> rows = new ArrayList<>();

    public static class FakeMediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] row : rows) {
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
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        rows.clear();
    }

    private void addVideo(long id, File file, String name, int duration, long modifiedSeconds) throws Exception {
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        rows.add(new Object[]{id, file.getAbsolutePath(), name, duration, 1000, modifiedSeconds});
    }

    @Test
    public void listsTheVisibleVideosSortedByTheStoredKey() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File dir = tmp.newFolder("Download");
        addVideo(1, new File(dir, "b.mp4"), "banana.mp4", 5000, 100);
        addVideo(2, new File(dir, "a.mp4"), "Apple.mp4", 7000, 300);
        addVideo(3, new File(dir, "c.mp4"), "cherry.mp4", 9000, 200);
        addVideo(4, new File(dir, ".private/d.mp4"), "hidden.mp4", 9000, 400);
        rows.add(new Object[]{5, new File(dir, "gone.mp4").getAbsolutePath(), "gone.mp4", 9000, 1000, 500});

        assertEquals(names("Apple.mp4", "banana.mp4", "cherry.mp4"),
                names(ScanVideoHelper.getInstance().getVideoList(app, "name_a_z")));
        assertEquals(names("cherry.mp4", "banana.mp4", "Apple.mp4"),
                names(ScanVideoHelper.getInstance().getVideoList(app, "name_z_a")));
        // newest modification first
        assertEquals(names("Apple.mp4", "cherry.mp4", "banana.mp4"),
                names(ScanVideoHelper.getInstance().getVideoList(app, "add_time")));
    }

    @Test
    public void nothingWithoutTheStoragePermission() throws Exception {
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        addVideo(1, new File(tmp.newFolder("Movies"), "a.mp4"), "a.mp4", 5000, 100);
        assertEquals(0, ScanVideoHelper.getInstance().getVideoList(app, "add_time").size());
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
