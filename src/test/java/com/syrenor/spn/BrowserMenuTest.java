/*
 * Robolectric tests drive the browser through its bottom-bar menu and the screens the menu starts.
 * They also drive the web view's clients directly for page events: JS confirm, file chooser, app
 * links, error-page commands, SSL errors, HTTP auth, link long press, text selection and saved
 * sign-ins. Each test opens a page from PageServer with open and taps menu items through menu.
 * Robolectric only records started activities, so next builds the next screen from its recorded
 * intent, and results for activities started for a result are passed back by hand. Outcomes are
 * read from the DAO sessions, MainPreference, the clipboard or views, often through waitUntil for
 * work that lands later. Setup starts both servers and closes all tabs; teardown stops the
 * servers.
 */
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
import android.content.DialogInterface;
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

/** The browser's bottom-bar menu and the screens it opens, in-page dialogs and menus. */
@RunWith(RobolectricTestRunner.class)
public class BrowserMenuTest {
    /**
     * The page server for one test, created in setup and stopped in teardown.
     */
    private PageServer pages;

    @Before
    public void servers() throws Exception {
        pages = new PageServer();
        // Both debug keys are set to the base address StandInServer.start returns, before any
        // activity of the test is built.
        String base = StandInServer.start();
        MMKVUtils.putString("v2mate_debug_server_key", base);
        MMKVUtils.putString("v2mate_debug_outside_key", base);
        // Closing every tab left by an earlier test keeps the tab count and the current tab down
        // to this test's own pages.
        TabController.INSTANCE.closeAllTab(false, true);
    }

    @After
    public void stopServers() {
        pages.stop();
        StandInServer.stop();
    }

    /** Taps the bottom bar's menu button, then the menu item with the given id. */
    private static void menu(Activity browser, int item) {
        // The menu button is found by its view tag on the decor view. The first idle lets the menu
        // dialog show; the second runs what the item's click posted before the caller goes on.
        browser.getWindow().getDecorView().findViewWithTag(65536006).performClick();
        ShadowLooper.idleMainLooper();
        // The menu is the latest dialog, and the item is looked up in it by id.
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The web view of the current tab's page. */
    private static com.tx.webkit.WebView currentWebView() {
        // The current tab's node must be a WebNode, as it is once open has loaded a page.
        return ((WebNode) TabController.INSTANCE.getCurrentTab().getCurNode()).getWebView();
    }

    /** Starts the screen the given activity started last. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // The intent is taken from the activity's record of started screens and must name the
        // expected class. setup() then takes a new instance of that class through create, start
        // and resume with the same intent, so its extras arrive.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static boolean visited(String url) {
        // True when any history row has exactly this URL.
        for (HistoryModel h : DaoUtils.INSTANCE.getSpnSession().getHistoryModelDao().queryBuilder().list()) {
            if (h.getUrl().equals(url)) return true;
        }
        return false;
    }

    /** The font size chosen in the settings reaches the open page's text zoom. */
    @Test
    public void fontSizeReachesThePage() {
        MainActivity browser = open(pages.url("Text"), "Text").get();
        menu(browser, R.id.popup_menu_item_setting);
        Activity settings = next(browser, com.syrenor.spn.activity.SpnSettingActivity.class);
        settings.findViewById(R.id.setting_font_view).performClick();
        Activity font = next(settings, com.syrenor.spn.activity.SpnFontSizeActivity.class);
        SeekBar bar = font.findViewById(R.id.font_adjust_seekbar);
        // Progress 5 must give font size 140. setProgress does not end a drag, so the
        // stop-tracking callback, where the choice is taken, is called by hand.
        bar.setProgress(5);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(140, MainPreference.INSTANCE.getWebFontSize());
        android.webkit.WebView web = currentWebView();
        // The page's text zoom follows the saved setting later, so it is polled.
        waitUntil("text zoom 140", () -> web.getSettings().getTextZoom() == 140);
    }

    /** A new folder made in the folder picker becomes the download folder. */
    @Test
    public void downloadFolderChosen() {
        // External storage is reported mounted before the settings and picker screens open.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity browser = open(pages.url("Files"), "Files").get();
        menu(browser, R.id.popup_menu_item_setting);
        Activity settings = next(browser, com.syrenor.spn.activity.SpnSettingActivity.class);
        settings.findViewById(R.id.setting_download_view).performClick();
        // The download row starts the picker for a result; the picker is built from that recorded
        // intent.
        Intent pickIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(com.syrenor.spn.activity.SpnPathSelectActivity.class, pickIntent).setup().get();
        // start is the download folder before any change; the new folder must appear under it.
        String start = MainPreference.INSTANCE.getDefaultDownloadDir();

        picker.findViewById(R.id.header_item_view).performClick();
        // The header item opens the name editor for a result. Its confirm sets a result intent
        // that is handed back to the picker by hand, and only then is the Saves folder checked on
        // disk.
        Intent editIntent = shadowOf(picker).getNextStartedActivityForResult().intent;
        Activity edit = Robolectric.buildActivity(com.syrenor.spn.activity.SpnEditActivity.class, editIntent).setup().get();
        find(edit.getWindow().getDecorView(), EditText.class).setText("Saves");
        edit.findViewById(R.id.title_layout_confirm_icon_bg).performClick();
        shadowOf(picker).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertTrue(new File(start, "Saves").isDirectory());

        // Confirming in the picker stores start/Saves as the default download folder. The picker's
        // result is then passed on to the settings screen as the system would.
        picker.findViewById(R.id.title_layout_confirm_icon_bg).performClick();
        assertEquals(new File(start, "Saves").getPath(), MainPreference.INSTANCE.getDefaultDownloadDir());
        shadowOf(settings).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /** The menu's save button writes the page as .mht into the download folder and records it. */
    @Test
    public void pageSavedAndListed() throws Exception {
        // Registers block counts for the external storage path, 100000 in all with 50000 free and
        // available, so StatFs reports room there during the save.
        org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        MainActivity browser = open(pages.url("Kept"), "Kept").get();
        menu(browser, R.id.popup_menu_bottom_item_download_bg);
        // The expected file is the page title plus .mht under SavedPage in the download folder.
        File saved = new File(MainPreference.INSTANCE.getDefaultDownloadDir() + "/SavedPage/Kept.mht");
        // The save counts as done once a download record titled Kept.mht exists; the file is read
        // only after that.
        waitUntil("page recorded", () -> {
            for (DownloadItemData d : DaoUtils.INSTANCE.getDownloadSession().getDownloadItemDataDao().queryBuilder().list()) {
                if (d.getTitle().equals("Kept.mht")) return true;
            }
            return false;
        });
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("<title>Kept</title>"));
    }

    /** Share from the menu; "more" lists the apps that take a shared text. */
    @Test
    public void shareOffersInstalledApps() {
        // An app the share list knows (it lists only known messengers), with an exported SEND activity.
        ComponentName notes = new ComponentName("org.telegram.messenger", "org.telegram.messenger.ShareActivity");
        // Robolectric's package manager knows only what is added to it. The activity is exported,
        // with its package set on it and on its application info, and its SEND filter with DEFAULT
        // category and text/plain type lets it match a text share intent.
        android.content.pm.ActivityInfo info = new android.content.pm.ActivityInfo();
        info.packageName = notes.getPackageName();
        info.name = notes.getClassName();
        info.exported = true;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = notes.getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // addDataType declares a checked exception; it is only rethrown here.
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(notes, filter);

        MainActivity browser = open(pages.url("Shared"), "Shared").get();
        menu(browser, R.id.popup_menu_bottom_item_share_bg);
        View more = browser.findViewById(R.id.share_more);
        more.performClick();
        // The list appears before its rows; the wait needs the view present and more than one
        // child in it.
        waitUntil("more apps", () -> browser.findViewById(R.id.share_more_list) != null
                && ((ViewGroup) browser.findViewById(R.id.share_more_list)).getChildCount() > 1);
        // The row whose tag holds an Intent is the app added above. Its click starts that intent,
        // checked here for the component and for EXTRA_TEXT containing the page's URL.
        intentRow(browser.findViewById(R.id.share_more_list)).performClick();
        Intent sent = shadowOf(browser).getNextStartedActivity();
        assertEquals(notes, sent.getComponent());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(pages.url("Shared")));
    }

    /** With no app that takes a shared text, "more" still opens its list. */
    @Test
    public void shareMoreWithNoAppsOpensItsList() {
        MainActivity browser = open(pages.url("Alone"), "Alone").get();
        menu(browser, R.id.popup_menu_bottom_item_share_bg);
        browser.findViewById(R.id.share_more).performClick();
        // Only the list's presence is awaited; with no matching app there need be no rows to
        // count.
        waitUntil("the list", () -> browser.findViewById(R.id.share_more_list) != null);
    }


    /**
     * Finds the current user's grid site with exactly this URL, or null. A site deleted from its
     * menu is still found, with operation Delete, which the delete checks rely on.
     */
    private static com.syrenor.dao.gen.GridSiteModel site(String url) {
        for (com.syrenor.dao.gen.GridSiteModel m : DaoUtils.INSTANCE.getCurUserSpnSession().getGridSiteModelDao().queryBuilder().list()) {
            if (m.getUrl().equals(url)) return m;
        }
        return null;
    }

    /**
     * Depth-first search for the first GridCellView that holds a TextView whose text equals title;
     * the cell itself is returned, not the text view.
     */
    private static View cellTitled(View root, String title) {
        if (root instanceof com.syrenor.spn.home.gridsite.GridCellView) return cellOrText(root, title) != null ? root : null;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = cellTitled(((ViewGroup) root).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Collects every GridCellView under root in child order; cells are not searched for further
     * cells inside them.
     */
    private static java.util.List<View> cells(View root) {
        java.util.List<View> out = new java.util.ArrayList<>();
        if (root instanceof com.syrenor.spn.home.gridsite.GridCellView) out.add(root);
        else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(cells(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** The first row of a share list that carries its target's intent. */
    private static View intentRow(View root) {
        // A view needs both an Intent tag and a click listener; a tagged view without a listener
        // is passed over and its children are searched.
        if (root.getTag() instanceof Intent && root.hasOnClickListeners()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = intentRow(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Picks the item titled text in the popup menu shown last. */
    private static void popupItem(String text) {
        // The menu is the last PopupWindow the application shadow recorded. If no view in it has
        // the text, item is null and the click throws, failing the test.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View item = cellOrText(content, text);
        item.performClick();
    }

    /**
     * Depth-first search for the first TextView, buttons included since they extend TextView,
     * whose whole text equals text; null when none does.
     */
    private static View cellOrText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = cellOrText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** "add to home" puts the page on the home grid; it is dragged to the front, then deleted from its menu. */
    @Test
    public void gridSiteAddedReorderedAndDeleted() {
        String url = pages.url("Grid");
        MainActivity browser = open(url, "Grid").get();
        // Adding to home asks for confirmation in a dialog before the site is stored.
        menu(browser, R.id.popup_menu_item_add_short_cut);
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_btn_confirm).performClick();
        waitUntil("site added", () -> site(url) != null);

        // After the tap on the view tagged 65536001, the test waits for the new site's cell on the
        // grid.
        browser.getWindow().getDecorView().findViewWithTag(65536001).performClick();
        View decor = browser.getWindow().getDecorView();
        waitUntil("cell on the home grid", () -> cellTitled(decor, "Grid") != null);
        com.syrenor.spn.home.gridsite.DragGridView grid = find(decor, com.syrenor.spn.home.gridsite.DragGridView.class);
        // before is the site's stored position, which the drag must lower.
        int before = site(url).getPosition();
        View cell = cellTitled(decor, "Grid");
        cell.performLongClick();
        // The adjust-order item puts the grid into edit mode, which the assert checks before
        // dragging.
        popupItem(browser.getString(R.string.grid_site_long_pop_adjust_order));
        assertTrue(grid.isEditModel());
        // first is the top-left cell: the smallest top, and on a tie the smallest left. The drag
        // ends on its centre.
        View first = cell;
        for (View c : cells(grid)) {
            if (c.getTop() < first.getTop() || (c.getTop() == first.getTop() && c.getLeft() < first.getLeft())) first = c;
        }
        // getLeft and getTop are relative to each cell's parent, so these centres are grid
        // coordinates only when cells sit directly in the grid.
        float fx = cell.getLeft() + cell.getWidth() / 2f, fy = cell.getTop() + cell.getHeight() / 2f;
        float tx = first.getLeft() + first.getWidth() / 2f, ty = first.getTop() + first.getHeight() / 2f;
        // The touch down on the cell, then a long press, start the drag inside the grid.
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, fx, fy, 0));
        cell.performLongClick();
        // Ten moves along a straight line to the target, 20 ms apart in event time. The looper
        // idles 50 ms after each so the grid can react before the up at the target.
        for (int i = 1; i <= 10; i++) {
            grid.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20 * i, android.view.MotionEvent.ACTION_MOVE,
                    fx + (tx - fx) * i / 10, fy + (ty - fy) * i / 10, 0));
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 300, android.view.MotionEvent.ACTION_UP, tx, ty, 0));
        // The new position is stored after the drop, so it is polled.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        waitUntil("site moved to the front", () -> site(url).getPosition() < before);
        // Edit mode is left before the cell is looked up again, and its long press then brings the
        // normal menu.
        grid.exitEditMode();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        cell = cellTitled(decor, "Grid");

        cell.performLongClick();
        popupItem(browser.getString(R.string.grid_site_long_pop_delete));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // Deleting from the menu is a soft delete: the row stays, with operation Delete.
        waitUntil("site deleted", () -> site(url).getOperation() == com.syrenor.dao.gen.OperationType.Delete.INSTANCE);
    }

    /** A site added from Add's recommended list shows on the home grid on return and after a restart, and is deleted from its menu. */
    @Test
    public void gridSiteAddedFromTheListSurvivesARestart() {
        ActivityController<MainActivity> c = open(pages.url("Start"), "Start");
        View decor = c.get().getWindow().getDecorView();
        decor.findViewWithTag(65536001).performClick();
        // The grid's Add cell is found by the add string.
        waitUntil("the grid's Add cell", () -> cellTitled(decor, c.get().getString(R.string.add)) != null);
        cellTitled(decor, c.get().getString(R.string.add)).performClick();
        Activity add = next(c.get(), com.syrenor.spn.home.gridsite.AddGridSiteActivity.class);
        RecyclerView list = add.findViewById(R.id.add_grid_site_recycler_view);
        // The recommended list must hold 5 items; the item at position 3 is the one whose URL is
        // checked next.
        waitUntil("recommended sites", () -> list.getAdapter().getItemCount() == 5);
        // laidOut gives the RecyclerView a size so it binds rows; without layout,
        // findViewHolderForAdapterPosition finds no holder.
        laidOut(list).findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.iv_item_add).performClick();
        String url = "https://mobile.twitter.com/";
        waitUntil("site added", () -> site(url) != null);
        add.finish();
        decor.dispatchWindowVisibilityChanged(View.GONE); // the browser's window, hidden by the list, shows again
        decor.dispatchWindowVisibilityChanged(View.VISIBLE);
        waitUntil("the added site on the grid", () -> cellTitled(decor, "Twitter") != null);
        // The first browser is destroyed before a new one starts, so the cell shown after the
        // restart comes from stored data.
        c.pause().stop().destroy();

        // add only serves as the Context for the new intent.
        MainActivity browser = Robolectric.buildActivity(MainActivity.class, new Intent(add, MainActivity.class)).setup().get();
        View home = browser.getWindow().getDecorView();
        waitUntil("the added site on the grid", () -> cellTitled(home, "Twitter") != null);
        cellTitled(home, "Twitter").performLongClick();
        popupItem(browser.getString(R.string.grid_site_long_pop_delete));
        // Both the soft delete and the cell's removal from the grid must happen.
        waitUntil("site deleted", () -> site(url).getOperation() == com.syrenor.dao.gen.OperationType.Delete.INSTANCE
                && cellTitled(home, "Twitter") == null);
    }

    /** A page's JS confirm shows the app's dialog; OK answers the page with true. */
    @Test
    public void jsConfirmAnswered() {
        String url = pages.url("Ask");
        open(url, "Ask");
        android.webkit.WebView web = currentWebView();
        // answer[0] records that the result callback ran, answer[1] the value it carried.
        boolean[] answer = new boolean[2];
        android.webkit.JsResult result = new android.webkit.JsResult(r -> {
            answer[0] = true;
            answer[1] = r.getResult();
        });
        // true tells the web view the app shows its own dialog and will answer result itself.
        assertTrue(shadowOf(web).getWebChromeClient().onJsConfirm(web, url, "Delete it?", result));
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Delete it?", ((TextView) dialog.findViewById(R.id.js_message)).getText().toString());
        // OK confirms the result, so the callback runs with true.
        dialog.findViewById(R.id.custom_dialog_btn_confirm).performClick();
        assertTrue(answer[0]);
        assertTrue(answer[1]);
    }

    /** A page's one-file chooser offers the camera, which writes its photo through the app's FileProvider. */
    @Test
    public void fileChooserCameraWritesToAContentUri() {
        MainActivity browser = open(pages.url("Upload"), "Upload").get();
        android.webkit.WebView web = currentWebView();
        ((com.tx.webkit.WebChromeClient) shadowOf(web).getWebChromeClient()).openFileChooser(uri -> { }, "image/*", "");
        Intent chooser = shadowOf(browser).getNextStartedActivityForResult().intent;
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The camera's output extra is a content URI, not a file path.
        assertEquals("content", ((android.net.Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getScheme());
    }

    /** A link to another app asks before opening it; a link no app takes loads its fallback page in the tab. */
    @Test
    public void appLinkAskedAndFallbackLoaded() throws Exception {
        // An activity with a VIEW filter for the market scheme, with DEFAULT and BROWSABLE
        // categories, so a market link resolves to it.
        ComponentName store = new ComponentName("com.example.store", "com.example.store.Open");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("market");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, filter);
        MainActivity browser = open(pages.url("Apps"), "Apps").get();
        android.webkit.WebView web = currentWebView();
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();

        // true: the web view does not load the link itself. The app asks in a dialog, and Open
        // starts a VIEW intent carrying the same data string.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.example.game"));
        ShadowLooper.idleMainLooper();
        cellOrText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), browser.getString(R.string.open_app_dialog_button_open)).performClick();
        assertEquals("market://details?id=com.example.game", shadowOf(browser).getNextStartedActivity().getDataString());

        String fallback = pages.url("Fallback");
        // An intent URL whose scheme noapp matches no activity. Its URL-encoded
        // S.browser_fallback_url is loaded in the tab instead, seen as the tab's title becoming
        // Fallback.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=noapp;S.browser_fallback_url="
                + java.net.URLEncoder.encode(fallback, "UTF-8") + ";end"));
        waitUntil("fallback page", () -> "Fallback".equals(TabController.INSTANCE.getCurrentTab().getCurTitle()));
    }

    /** The error page's "clear cache" command, sent as a console message, opens the clear-traces screen. */
    @Test
    public void errorPageCommandOpensClearTraces() {
        open(pages.url("Broken"), "Broken");
        android.webkit.WebView web = currentWebView();
        // The command comes as a LOG console message with this exact text, and the started screen
        // is read from the application's shadow.
        shadowOf(web).getWebChromeClient().onConsoleMessage(new android.webkit.ConsoleMessage("$error_page_command clear_cache", "", 1,
                android.webkit.ConsoleMessage.MessageLevel.LOG));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.syrenor.spn.activity.SpnClearTraceActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A self-signed certificate, as an untrusted site sends it. */
    private static final String SELF_SIGNED = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBfjCCASOgAwIBAgIULUSM6PkmRxQcicrY943KZpnKEdwwCgYIKoZIzj0EAwIw\n"
            + "FDESMBAGA1UEAwwJc2VsZi50ZXN0MB4XDTI2MTIxNjE3MjMxN1oXDTM2MTIxMzE3\n"
            + "MjMxN1owFDESMBAGA1UEAwwJc2VsZi50ZXN0MFkwEwYHKoZIzj0CAQYIKoZIzj0D\n"
            + "AQcDQgAEy2+0QFkp063KfqT+FJGPXpGsg+WV+/rGGW6714g5gljieIsKuBwvRdXD\n"
            + "uG0iqvfdV7zfP2Hjwrwwv4fnFroAZaNTMFEwHQYDVR0OBBYEFKicl/F/X0fW3D0G\n"
            + "POZSoacv/IN4MB8GA1UdIwQYMBaAFKicl/F/X0fW3D0GPOZSoacv/IN4MA8GA1Ud\n"
            + "EwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSQAwRgIhANtpoSilgp7DXWcW/bYnvGuV\n"
            + "U9TNYoMv3kQ9cAbdW9/PAiEAg4uyIorJHXIXoz5ikqdWnP4a4HwJuXgAtM39+ak0\n"
            + "mFQ=\n"
            + "-----END CERTIFICATE-----\n";

    /**
     * An untrusted certificate asks once; a second error for it waits for that answer, and
     * after "continue" the certificate passes without asking.
     */
    @Test
    public void sslErrorAskedOnceThenTrusted() throws Exception {
        String url = pages.url("Secure");
        open(url, "Secure");
        android.webkit.WebView web = currentWebView();
        // The PEM text is parsed into an X.509 certificate, wrapped as an SSL_UNTRUSTED error for
        // the page's URL.
        java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) java.security.cert.CertificateFactory
                .getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(SELF_SIGNED.getBytes()));
        android.net.http.SslError error = new android.net.http.SslError(android.net.http.SslError.SSL_UNTRUSTED,
                new android.net.http.SslCertificate(cert), url);
        // proceeded counts calls to proceed.
        int[] proceeded = new int[1];
        android.webkit.SslErrorHandler handler = new android.webkit.SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0]++;
            }
        };
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // Two errors before any answer: the second waits on the first one's dialog, so nothing
        // proceeds yet (0), and one confirm then proceeds both (2).
        client.onReceivedSslError(web, handler, error);
        client.onReceivedSslError(web, handler, error);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(web.getContext().getString(R.string.ssl_untrusted), ((TextView) dialog.findViewById(R.id.custom_header_title)).getText().toString());
        assertEquals(0, proceeded[0]);
        dialog.findViewById(R.id.custom_dialog_btn_confirm).performClick();
        assertEquals(2, proceeded[0]);

        // A third error for the same certificate proceeds at once, giving 3, and shows no new
        // dialog: the latest is still the first one.
        client.onReceivedSslError(web, handler, error);
        ShadowLooper.idleMainLooper();
        assertEquals(3, proceeded[0]);
        assertTrue(dialog == ShadowDialog.getLatestDialog());
    }

    /** A site asking for HTTP auth gets the name and password typed into the app's dialog. */
    @Test
    public void httpAuthAnsweredFromTheDialog() {
        open(pages.url("Locked"), "Locked");
        android.webkit.WebView web = currentWebView();
        String[] given = new String[2];
        android.webkit.HttpAuthHandler handler = new android.webkit.HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                given[0] = username;
                given[1] = password;
            }
        };
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "127.0.0.1", "Staff");
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.username_edit)).setText("ann");
        ((TextView) dialog.findViewById(R.id.password_edit)).setText("s3cret");
        // The positive button passes the two typed fields to handler.proceed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("ann", given[0]);
        assertEquals("s3cret", given[1]);
    }

    /** A long press on a link offers its menu: copy the link, open it in a new tab. */
    @Test
    public void linkLongPressOpensANewTabAndCopies() {
        String link = pages.url("Linked");
        open(pages.url("Links"), "Links");
        int tabs = TabController.INSTANCE.getTabCount();
        // The hit test result set next marks an anchor with the link's URL, which the long-click
        // menu acts on.
        android.webkit.WebView web = currentWebView();
        shadowOf(web).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(
                android.webkit.WebView.HitTestResult.SRC_ANCHOR_TYPE, link));

        assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web)); // WebView.performLongClick goes to the engine
        popupItem(web.getContext().getString(R.string.contextmenu_copylink));
        ShadowLooper.idleMainLooper();
        // Copy link puts the URL on the clipboard as the first item's text.
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) web.getContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
        popupItem(web.getContext().getString(R.string.contextmenu_openlink_newwindow));
        // Opening in a new tab adds one tab and makes it current, so the current title becomes
        // Linked.
        waitUntil("link open in a new tab", () -> "Linked".equals(TabController.INSTANCE.getCurrentTab().getCurTitle()));
        assertEquals(tabs + 1, TabController.INSTANCE.getTabCount());
    }

    /** Selected text brings the selection menu with its Copy row; Copy is taken and closes the menu. */
    @Test
    public void selectionMenuCopies() {
        open(pages.url("Words"), "Words");
        com.tx.webkit.WebView web = currentWebView();
        // A WebView keeps no frame of its own under Robolectric (0 x 0), so the selection sits at its corner.
        web.getWebViewExtension().getWebViewClient().showSelectionMenu(web, new android.graphics.Rect(0, 0, 5, 5), "the browser tests");
        // The selection menu is the latest popup; choosing Copy must close it.
        android.widget.PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        popupItem(web.getContext().getString(R.string.url_menu_item_copy_selected_text));
        ShadowLooper.idleMainLooper();
        assertFalse(menu.isShowing());
    }

    /** A submitted sign-in is offered for saving; once saved, the site's password form is filled with it, and the same sign-in is not offered again. */
    @Test
    public void signInSavedThenFilled() {
        // realm is the page URL without its last path segment; for a/b/SignIn it is a/b.
        String url = pages.url("SignIn"), realm = url.substring(0, url.lastIndexOf('/'));
        open(url, "SignIn");
        com.tx.webkit.WebView web = currentWebView();
        com.tx.webkit.extension.WebViewExtensionClient client = web.getWebViewExtension().getWebViewClient();
        client.onPasswordFormSubmitted(web, realm, url, realm + "/login", "ann", "s3cret");
        // The offer dialog is only checked after idling 600 ms.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(web.getContext().getString(R.string.save_account_info), ((TextView) offer.findViewById(R.id.custom_header_title)).getText().toString());
        offer.findViewById(R.id.custom_dialog_btn_confirm).performClick();

        String[] filled = new String[2];
        // With the sign-in saved, a rendered password form for the same realm is filled by calling
        // proceed with the stored name and password.
        client.onPasswordFormRendered(web, realm, null, null, new com.tx.webkit.extension.WebViewExtensionClient.PasswordFormHandler() {
            @Override
            public void proceed(String username, String password, String action) {
                filled[0] = username;
                filled[1] = password;
            }

            @Override
            public void cancel() {
            }
        });
        assertEquals("ann", filled[0]);
        assertEquals("s3cret", filled[1]);

        // The same sign-in again: after the same wait no new dialog shows, and the latest is still
        // offer.
        client.onPasswordFormSubmitted(web, realm, url, realm + "/login", "ann", "s3cret");
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(offer == ShadowDialog.getLatestDialog());
    }

    /** The menu's star adds a bookmark; it is moved into a new folder, then opened from there; the list shows each change. */
    @Test
    public void bookmarkAddedMovedIntoNewFolderAndOpened() {
        String url = pages.url("Marked");
        MainActivity browser = open(url, "Marked").get();
        // The star adds the page as a bookmark at the top level, folder 0.
        menu(browser, R.id.popup_menu_bottom_item_fav_bg);
        waitUntil("bookmark added", () -> bookmarks(0L).size() == 1);

        menu(browser, R.id.popup_menu_item_fav);
        Intent favIntent = shadowOf(browser).getNextStartedActivity();
        ActivityController<FavoriteActivity> favorites = Robolectric.buildActivity(FavoriteActivity.class, favIntent).setup();
        // The first child of the favorites layout's root view opens the new-folder screen.
        ViewGroup root = (ViewGroup) ((ViewGroup) favorites.get().findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(0).performClick();
        Activity folder = next(favorites.get(), BookmarkFolderActivity.class);
        ((EditText) folder.findViewById(R.id.fav_folder_name)).setText("Reading");
        folder.findViewById(R.id.title_layout_confirm_icon_bg).performClick();
        // Confirming a folder name finishes the folder screen.
        assertTrue(folder.isFinishing());

        ListView list = find(root, ListView.class);
        // Pausing and resuming the favorites screen makes its list show the new folder.
        favorites.pause().resume();
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Clicks the more button on each row that is not a folder; only the bookmark's row
        // qualifies, which starts the editor.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!((BookmarkModel) list.getItemAtPosition(i)).isFolder()) list.getChildAt(i).findViewById(R.id.record_item_more).performClick();
        }
        Activity editor = next(favorites.get(), BookmarkEditorActivity.class);
        editor.findViewById(R.id.fav_location).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        Activity mover = Robolectric.buildActivity(BookmarkMoveActivity.class, pick).setup().get();
        // The mover's folder list is laid out so its rows exist; row 1 must be Reading.
        ListView folders = laidOut(find(mover.getWindow().getDecorView(), ListView.class));
        assertEquals("Reading", ((TextView) folders.getChildAt(1)).getText().toString());
        folders.performItemClick(folders.getChildAt(1), 1, 1);
        // The mover's result goes back to the editor, and the editor's confirm stores the bookmark
        // under the chosen folder.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(mover).getResultIntent());
        editor.findViewById(R.id.title_layout_confirm_icon_more_bg).performClick();
        // The top level now holds only the folder, and the bookmark is found under the folder's
        // randomId.
        List<BookmarkModel> top = bookmarks(0L);
        assertEquals(1, top.size());
        assertEquals(url, bookmarks(top.get(0).getRandomId()).get(0).getUrl());

        // Another page is loaded first, so opening the bookmark later shows as a change of the
        // tab's title.
        TabController.INSTANCE.loadUrl(pages.url("Elsewhere"), false);
        waitUntil("elsewhere", () -> "Elsewhere".equals(TabController.INSTANCE.getCurrentTab().getCurTitle()));
        favorites.pause().resume();
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, list.getChildCount()); // the list shows the move: only the folder is left
        assertEquals("Reading", ((TextView) list.getChildAt(0).findViewById(R.id.record_item_title)).getText().toString());
        // The first click opens the folder; after it, row 0 is the bookmark, and the second click
        // opens it in the tab.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitUntil("bookmark opened", () -> "Marked".equals(TabController.INSTANCE.getCurrentTab().getCurTitle()));
    }

    /** Clearing traces from the menu empties the history. */
    @Test
    public void tracesCleared() {
        String url = pages.url("Trace");
        MainActivity browser = open(url, "Trace").get();
        waitUntil("visit recorded", () -> visited(url));
        menu(browser, R.id.popup_menu_item_clear);
        Activity clear = next(browser, com.syrenor.spn.activity.SpnClearTraceActivity.class);
        android.widget.CheckBox history = clear.findViewById(R.id.clear_trace_history_cb);
        // The history box is ticked only when it is not, since a click on its row toggles it.
        if (!history.isChecked()) clear.findViewById(R.id.clear_trace_history).performClick();
        clear.findViewById(R.id.clear_trace_tv).performClick();
        ShadowLooper.idleMainLooper();
        // Clearing asks for confirmation before the history is emptied.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_btn_confirm).performClick();
        waitUntil("history empty", () -> DaoUtils.INSTANCE.getSpnSession().getHistoryModelDao().queryBuilder().list().isEmpty());
    }

    /** A visited page is listed in History; selected (long press) and deleted, it is gone. */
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
            // The list is laid out on each poll so rows for newly loaded items exist to be
            // searched.
            list.measure(0, 0);
            list.layout(0, 0, 800, 2000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.record_item_title);
                if (title != null && title.getText().toString().equals("Visited")) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        // The long press selects the row; top_delete deletes the selection.
        row[0].performLongClick();
        history.findViewById(R.id.top_delete).performClick();
        waitUntil("visit deleted", () -> !visited(url));
    }

    /**
     * The current user's bookmarks directly in folder, where 0 is the top level.
     */
    private static List<BookmarkModel> bookmarks(long folder) {
        return com.syrenor.spn.bookmark.BookmarkManager.INSTANCE.getBookmarks(DaoUtils.INSTANCE.getCurUserSpnSession(), folder);
    }

    /**
     * Measures with spec 0 (unspecified) and lays out at 800 x 2000 px, so list and recycler views
     * make and bind rows without a window.
     */
    private static <T extends View> T laidOut(T list) {
        list.measure(0, 0);
        list.layout(0, 0, 800, 2000);
        return list;
    }
}
