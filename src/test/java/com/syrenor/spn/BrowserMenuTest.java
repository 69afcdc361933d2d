package com.syrenor.spn;

import static com.syrenor.spn.BrowserShellTest.find;
import static com.syrenor.spn.BrowserShellTest.open;
import static com.syrenor.spn.BrowserShellTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.dao.DaoUtils;
import com.syrenor.dao.gen.BookmarkModel;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.dao.gen.HistoryModel;
import com.syrenor.spn.bookmark.BookmarkEditorActivity;
import com.syrenor.spn.bookmark.BookmarkFolderActivity;
import com.syrenor.spn.bookmark.BookmarkMoveActivity;
import com.syrenor.spn.bookmark.FavoriteActivity;
import com.syrenor.spn.settings.MainPreference;
import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.WebNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import standin.StandInServer;
import us.zaltemex.common.utils.MMKVUtils;

/** The browser's bottom-bar menu and the screens it opens (B6-B10, B13, B14). */
@RunWith(RobolectricTestRunner.class)
public class BrowserMenuTest {
    private PageServer pages;

    @Before
    public void servers() throws Exception {
        pages = new PageServer();
        String base = StandInServer.start();
        MMKVUtils.putString("v2mate_debug_server_key", base);
        MMKVUtils.putString("v2mate_debug_outside_key", base);
        TabController.INSTANCE.closeAllTab(false, true);
    }

    @After
    public void stopServers() {
        pages.stop();
        StandInServer.stop();
    }

    /** Taps the bottom bar's menu button, then the menu item with the given id. */
    private static void menu(Activity browser, int item) {
        browser.getWindow().getDecorView().findViewWithTag(65536006).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Starts the screen the given activity started last. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static boolean visited(String url) {
        for (HistoryModel h : DaoUtils.INSTANCE.getSpnSession().getHistoryModelDao().queryBuilder().list()) {
            if (h.getUrl().equals(url)) return true;
        }
        return false;
    }

    /** B10: the font size chosen in the settings reaches the open page's text zoom. */
    @Test
    public void fontSizeReachesThePage() {
        MainActivity browser = open(pages.url("Text"), "Text").get();
        menu(browser, R.id.popup_menu_item_setting);
        Activity settings = next(browser, com.syrenor.spn.activity.SpnSettingActivity.class);
        settings.findViewById(R.id.setting_font_view).performClick();
        Activity font = next(settings, com.syrenor.spn.activity.SpnFontSizeActivity.class);
        SeekBar bar = font.findViewById(R.id.font_adjust_seekbar);
        bar.setProgress(5);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(140, MainPreference.INSTANCE.getWebFontSize());
        android.webkit.WebView web = ((WebNode) TabController.INSTANCE.getCurrentTab().getCurNode()).getWebView();
        waitUntil("text zoom 140", () -> web.getSettings().getTextZoom() == 140);
    }

    /** B10: a new folder made in the folder picker becomes the download folder. */
    @Test
    public void downloadFolderChosen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity browser = open(pages.url("Files"), "Files").get();
        menu(browser, R.id.popup_menu_item_setting);
        Activity settings = next(browser, com.syrenor.spn.activity.SpnSettingActivity.class);
        settings.findViewById(R.id.setting_download_view).performClick();
        Intent pickIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(com.syrenor.spn.activity.SpnPathSelectActivity.class, pickIntent).setup().get();
        String start = MainPreference.INSTANCE.getDefaultDownloadDir();

        picker.findViewById(R.id.header_item_view).performClick();
        Intent editIntent = shadowOf(picker).getNextStartedActivityForResult().intent;
        Activity edit = Robolectric.buildActivity(com.syrenor.spn.activity.SpnEditActivity.class, editIntent).setup().get();
        find(edit.getWindow().getDecorView(), EditText.class).setText("Saves");
        edit.findViewById(R.id.title_layout_confirm_icon_bg).performClick();
        shadowOf(picker).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertTrue(new File(start, "Saves").isDirectory());

        picker.findViewById(R.id.title_layout_confirm_icon_bg).performClick();
        assertEquals(new File(start, "Saves").getPath(), MainPreference.INSTANCE.getDefaultDownloadDir());
        shadowOf(settings).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /** B14: the menu's save button writes the page as .mht into the download folder and records it. */
    @Test
    public void pageSavedAndListed() throws Exception {
        org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        MainActivity browser = open(pages.url("Kept"), "Kept").get();
        menu(browser, R.id.popup_menu_bottom_item_download_bg);
        File saved = new File(MainPreference.INSTANCE.getDefaultDownloadDir() + "/SavedPage/Kept.mht");
        waitUntil("page recorded", () -> {
            for (DownloadItemData d : DaoUtils.INSTANCE.getDownloadSession().getDownloadItemDataDao().queryBuilder().list()) {
                if (d.getTitle().equals("Kept.mht")) return true;
            }
            return false;
        });
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("<title>Kept</title>"));
    }
}
