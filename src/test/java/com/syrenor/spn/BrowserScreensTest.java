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

/** Menu cases waiting for mends outside the browser's files (see README.md beside this file). */
@RunWith(RobolectricTestRunner.class)
public class BrowserScreensTest {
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

    /** B11: a page's JS confirm shows the app's dialog; OK answers the page with true. */
    @Test
    public void jsConfirmAnswered() {
        String url = pages.url("Ask");
        open(url, "Ask");
        android.webkit.WebView web = ((WebNode) TabController.INSTANCE.getCurrentTab().getCurNode()).getWebView();
        boolean[] answer = new boolean[2];
        android.webkit.JsResult result = new android.webkit.JsResult(r -> {
            answer[0] = true;
            answer[1] = r.getResult();
        });
        assertTrue(shadowOf(web).getWebChromeClient().onJsConfirm(web, url, "Delete it?", result));
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Delete it?", ((TextView) dialog.findViewById(R.id.js_message)).getText().toString());
        dialog.findViewById(R.id.custom_dialog_btn_confirm).performClick();
        assertTrue(answer[0]);
        assertTrue(answer[1]);
    }
    /** B8: the menu's star adds a bookmark; it is moved into a new folder, then opened from there. */
    @Test
    public void bookmarkAddedMovedIntoNewFolderAndOpened() {
        String url = pages.url("Marked");
        MainActivity browser = open(url, "Marked").get();
        menu(browser, R.id.popup_menu_bottom_item_fav_bg);
        waitUntil("bookmark added", () -> bookmarks(0L).size() == 1);

        menu(browser, R.id.popup_menu_item_fav);
        Intent favIntent = shadowOf(browser).getNextStartedActivity();
        ActivityController<FavoriteActivity> favorites = Robolectric.buildActivity(FavoriteActivity.class, favIntent).setup();
        ViewGroup root = (ViewGroup) ((ViewGroup) favorites.get().findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(0).performClick();
        Activity folder = next(favorites.get(), BookmarkFolderActivity.class);
        ((EditText) folder.findViewById(R.id.fav_folder_name)).setText("Reading");
        folder.findViewById(R.id.title_layout_confirm_icon_bg).performClick();
        assertTrue(folder.isFinishing());

        ListView list = find(root, ListView.class);
        favorites.pause().resume();
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!((BookmarkModel) list.getItemAtPosition(i)).isFolder()) list.getChildAt(i).findViewById(R.id.record_item_more).performClick();
        }
        Activity editor = next(favorites.get(), BookmarkEditorActivity.class);
        editor.findViewById(R.id.fav_location).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        Activity mover = Robolectric.buildActivity(BookmarkMoveActivity.class, pick).setup().get();
        ListView folders = laidOut(find(mover.getWindow().getDecorView(), ListView.class));
        assertEquals("Reading", ((TextView) folders.getChildAt(1)).getText().toString());
        folders.performItemClick(folders.getChildAt(1), 1, 1);
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(mover).getResultIntent());
        editor.findViewById(R.id.title_layout_confirm_icon_more_bg).performClick();
        List<BookmarkModel> top = bookmarks(0L);
        assertEquals(1, top.size());
        assertEquals(url, bookmarks(top.get(0).getRandomId()).get(0).getUrl());

        TabController.INSTANCE.loadUrl(pages.url("Elsewhere"), false);
        waitUntil("elsewhere", () -> "Elsewhere".equals(TabController.INSTANCE.getCurrentTab().getCurTitle()));
        favorites.pause().resume();
        laidOut(list).performItemClick(list.getChildAt(0), 0, 0);
        laidOut(list).performItemClick(list.getChildAt(0), 0, 0);
        waitUntil("bookmark opened", () -> "Marked".equals(TabController.INSTANCE.getCurrentTab().getCurTitle()));
    }

    /** B10: clearing traces from the menu empties the history. */
    @Test
    public void tracesCleared() {
        String url = pages.url("Trace");
        MainActivity browser = open(url, "Trace").get();
        waitUntil("visit recorded", () -> visited(url));
        menu(browser, R.id.popup_menu_item_clear);
        Activity clear = next(browser, com.syrenor.spn.activity.SpnClearTraceActivity.class);
        android.widget.CheckBox history = clear.findViewById(R.id.clear_trace_history_cb);
        if (!history.isChecked()) clear.findViewById(R.id.clear_trace_history).performClick();
        clear.findViewById(R.id.clear_trace_tv).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_btn_confirm).performClick();
        waitUntil("history empty", () -> DaoUtils.INSTANCE.getSpnSession().getHistoryModelDao().queryBuilder().list().isEmpty());
    }

    /** B6, B7: a visited page is listed in History; selected (long press) and deleted, it is gone. */
    @Test
    public void historyListsAndDeletesVisit() {
        String url = pages.url("Visited");
        MainActivity browser = open(url, "Visited").get();
        waitUntil("visit recorded", () -> visited(url));
        menu(browser, R.id.popup_menu_item_history);
        Activity history = next(browser, com.syrenor.spn.history.HistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.history_listView);
        View[] row = new View[1];
        waitUntil("row in history", () -> {
            list.measure(0, 0);
            list.layout(0, 0, 800, 2000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.record_item_title);
                if (title != null && title.getText().toString().equals("Visited")) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        row[0].performLongClick();
        history.findViewById(R.id.top_delete).performClick();
        waitUntil("visit deleted", () -> !visited(url));
    }

    private static List<BookmarkModel> bookmarks(long folder) {
        return com.syrenor.spn.bookmark.BookmarkManager.INSTANCE.getBookmarks(DaoUtils.INSTANCE.getCurUserSpnSession(), folder);
    }

    private static <T extends View> T laidOut(T list) {
        list.measure(0, 0);
        list.layout(0, 0, 800, 2000);
        return list;
    }
}
