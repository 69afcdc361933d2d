/*
 * Drives the browser's main activity under Robolectric against pages from a local PageServer. It
 * checks page loads, history rows, the address kept on a back node, tabs opened through new
 * intents, clicks and swipes in the tab switcher, the search pager's suggestions and clipboard
 * row, and tabs restored after a restart. Each test opens pages through
 * BrowserUtil.openPageInBrowser, takes the activity intent it started and builds or feeds
 * MainActivity with it. It then polls TabController.INSTANCE with waitUntil while the main looper
 * runs, and uses find to reach views by type.
 */
package com.syrenor.spn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.dao.DaoUtils;
import com.syrenor.dao.gen.HistoryModel;
import com.syrenor.spn.home.SearchPager;
import com.syrenor.spn.locationbar.UrlProgressBar;
import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.TabSwitcherRoot;
import com.syrenor.spn.tab.TabSwitcherView;
import com.syrenor.spn.tab.WebNode;
import com.syrenor.spn.tab.WebViewTab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import us.zaltemex.common.utils.MMKVUtils;

/** The browser shell: pages, tabs, the search pager, restored tabs, page dialogs. */
@RunWith(RobolectricTestRunner.class)
public class BrowserShellTest {
    /**
     * A new local page server per test, stopped again in stopServers.
     */
    private PageServer pages;

    @Before
    public void servers() throws Exception {
        pages = new PageServer();
        // StandInServer.start() returns a base address, which is stored under both debug keys in
        // MMKV; the suggestion test later reads the outside key back to build the search address
        // it expects.
        String base = StandInServer.start();
        MMKVUtils.putString("v2mate_debug_server_key", base);
        MMKVUtils.putString("v2mate_debug_outside_key", base);
        // Tabs kept by an earlier test's browser would be restored into this one.
        TabController.INSTANCE.closeAllTab(false, true);
    }

    @After
    public void stopServers() {
        // Both servers are stopped after each test so that each test starts its own.
        pages.stop();
        StandInServer.stop();
    }

    /**
     * Polls done up to 600 times. Each round advances the main looper's clock by 20 ms, running
     * the tasks due in that time, then sleeps 20 ms of real time so other threads can move on.
     * That gives about 12 s of each kind of time, and the final assert fails with what as the
     * message if done never turned true.
     */
    static void waitUntil(String what, BooleanSupplier done) {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(what, done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens url in the browser as the app's screens do (BrowserUtil.openPageInBrowser) and waits for its title. */
    static ActivityController<MainActivity> open(String url, String title) {
        Application app = RuntimeEnvironment.getApplication();
        BrowserUtil.INSTANCE.openPageInBrowser(app, url);
        // The intent that openPageInBrowser started is read back from the shadow application and
        // used to build MainActivity; setup() takes it through create, start and resume.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Returns only once the current tab's title equals title, which PageServer sets from the
        // page's path name.
        waitUntil("page titled " + title, () -> title.equals(TabController.INSTANCE.getCurrentTab().getCurTitle()));
        return c;
    }

    /** A page from a local server loads in a tab, its title and full progress show, the visit is kept. */
    @Test
    public void openedPageLoadsAndIsRecorded() {
        String url = pages.url("First");
        MainActivity activity = open(url, "First").get();
        View root = activity.getHomeRoot().getBrowserView();
        // The address bar holds the page title, not its address, and the progress bar ends at 100.
        assertEquals("First", find(root, EditText.class).getText().toString());
        assertEquals(100, find(root, UrlProgressBar.class).getCurrentProgress());
        // The history table is polled for a row matching both url and title, since that row may
        // appear only after the title does.
        waitUntil("visit recorded", () -> {
            for (HistoryModel h : DaoUtils.INSTANCE.getSpnSession().getHistoryModelDao().queryBuilder().list()) {
                if (h.getUrl().equals(url) && h.getTitle().equals("First")) return true;
            }
            return false;
        });
    }

    /** A page opened in the same tab keeps the page it leaves under that page's own address. */
    @Test
    public void pageLeftInTheTabKeepsItsOwnAddress() {
        open(pages.url("One"), "One");
        WebViewTab tab = TabController.INSTANCE.getCurrentTab();
        // Loading into the same tab object gives a new current node whose previous node stores the
        // left page's address under node_store_url_key.
        tab.loadUrl(pages.url("Two"));
        waitUntil("second page", () -> "Two".equals(tab.getCurTitle()));
        assertEquals(pages.url("One"), tab.getCurNode().getPrev().getStoreData().getString("node_store_url_key"));
    }

    /** A second page opens in a new tab; the tab switcher switches back to the first. */
    @Test
    public void secondTabAndSwitchBack() {
        ActivityController<MainActivity> c = open(pages.url("One"), "One");
        WebViewTab first = TabController.INSTANCE.getCurrentTab();
        Application app = RuntimeEnvironment.getApplication();
        BrowserUtil.INSTANCE.openPageInBrowser(app, pages.url("Two"));
        // newIntent hands the second page's intent to the running activity instead of building
        // another one; the count of 2 shows it opened a new tab rather than replacing the first.
        c.newIntent(shadowOf(app).getNextStartedActivity());
        waitUntil("second tab", () -> "Two".equals(TabController.INSTANCE.getCurrentTab().getCurTitle()));
        assertEquals(2, TabController.INSTANCE.getTabCount());

        MainActivity activity = c.get();
        // After the view tagged 65536005 is clicked and the looper idles, the decor view is
        // expected to hold a TabSwitcherRoot.
        activity.getWindow().getDecorView().findViewWithTag(65536005).performClick();
        ShadowLooper.idleMainLooper();
        TabSwitcherRoot switcher = find(activity.getWindow().getDecorView(), TabSwitcherRoot.class);
        // The first tab is picked by its current index in TabController, and 2 s of looper time
        // let the switch finish before the address bar is read.
        switcher.onTabClick(TabController.INSTANCE.getTabIndex(first));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(TabController.INSTANCE.isCurrentTab(first));
        assertEquals("One", find(activity.getHomeRoot().getBrowserView(), EditText.class).getText().toString());
    }

    /** Words typed into the search pager bring suggestions from the suggest server; a tapped one is searched. */
    @Test
    public void searchPagerSuggestsForTypedText() throws Exception {
        MainActivity activity = open(pages.url("Start"), "Start").get();
        // Clicking the browser's address field brings up the search pager, whose list starts with
        // a single row for the current page's address.
        activity.getHomeRoot().getBrowserView().findViewById(R.id.url_bar_edit_text).performClick();
        ShadowLooper.idleMainLooper();
        SearchPager pager = find(activity.getWindow().getDecorView(), SearchPager.class);
        RecyclerView list = find(pager.getContentLayout(), RecyclerView.class);
        waitUntil("the page's address row", () -> list.getAdapter().getItemCount() == 1);
        // The text goes into the pager's own edit text, not the browser's, and suggestions are
        // awaited as more than that one row.
        pager.getUrlBarLayout().getInUrlEt().setText("guit");
        waitUntil("suggestions", () -> list.getAdapter().getItemCount() > 1);
        // RecyclerView creates view holders only during layout, so without measure and a layout of
        // 800 by 2000 each findViewHolderForAdapterPosition below would return null.
        list.measure(0, 0);
        list.layout(0, 0, 800, 2000);
        StringBuilder rows = new StringBuilder();
        // Positions start at 1 to skip the address row; each title is followed by a | so the check
        // can look for guitar among all the suggestions.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h != null) rows.append(((TextView) h.itemView.findViewById(R.id.search_pager_suggest_item_title)).getText()).append('|');
        }
        assertTrue(rows.toString(), rows.toString().contains("guitar"));

        // The text before the first | is the first suggestion collected, normally row 1, which is
        // the row clicked next.
        String word = rows.substring(0, rows.indexOf("|"));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The expected address is the base stored under the outside key, then the search path,
        // then the word URL-encoded in UTF-8, so a space in the word becomes a plus sign.
        String search = MMKVUtils.getString("v2mate_debug_outside_key") + "www.google.com/search?q=" + URLEncoder.encode(word, "UTF-8");
        waitUntil("search for " + word, () -> search.equals(TabController.INSTANCE.getCurrentTab().getCurUrl()));
    }

    /** A card swiped away in the tab switcher closes its tab; the other tabs stay. */
    @Test
    public void tabSwipedAwayIsClosed() {
        ActivityController<MainActivity> c = open(pages.url("One"), "One");
        Application app = RuntimeEnvironment.getApplication();
        for (String name : new String[] {"Two", "Three"}) {
            BrowserUtil.INSTANCE.openPageInBrowser(app, pages.url(name));
            c.newIntent(shadowOf(app).getNextStartedActivity());
            waitUntil("tab " + name, () -> name.equals(TabController.INSTANCE.getCurrentTab().getCurTitle()));
        }
        View decor = c.get().getWindow().getDecorView();
        // With three tabs open, the switcher gets 2 s of looper time after the click to lay out
        // its cards, so that card 0 has a viewport to aim at.
        decor.findViewWithTag(65536005).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        TabSwitcherView cards = find(decor, TabSwitcherView.class);
        RectF first = cards.getTabItem(0).getViewport();
        float x = first.centerX(), y = first.centerY();
        // A swipe to the right from the centre of card 0: down at time 0, five moves 40 px apart
        // every 10 ms, and up 200 px right of the start at 60 ms.
        cards.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            cards.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, x + 40 * i, y, 0));
        }
        cards.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, x + 200, y, 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Only the swiped tab is gone: Two has moved to index 0, and Three, the tab opened last,
        // is still current.
        assertEquals(2, TabController.INSTANCE.getTabCount());
        assertEquals(pages.url("Two"), TabController.INSTANCE.getTabByIndex(0).getCurUrl());
        assertEquals("Three", TabController.INSTANCE.getCurrentTab().getCurTitle());
    }

    /** A URL on the clipboard is offered at the top of the search history; its row opens it. */
    @Test
    public void clipboardUrlOfferedInTheSearchPager() {
        String copied = pages.url("Copied");
        ((android.content.ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(android.content.ClipData.newPlainText("", copied));
        MainActivity activity = open(pages.url("Start"), "Start").get();
        activity.getHomeRoot().getBrowserView().findViewById(R.id.url_bar_edit_text).performClick();
        ShadowLooper.idleMainLooper();
        SearchPager pager = find(activity.getWindow().getDecorView(), SearchPager.class);
        // Empty text puts the pager in its history list, where the clipboard row is expected at
        // position 0.
        pager.getUrlBarLayout().getInUrlEt().setText("");
        RecyclerView history = find(pager.getContentLayout(), RecyclerView.class);
        waitUntil("the clipboard row", () -> history.getAdapter().getItemCount() > 1);
        // Layout is run here too, for the same reason as in the suggestion test, so the holder at
        // position 0 exists.
        history.measure(0, 0);
        history.layout(0, 0, 800, 2000);
        View row = history.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(copied, ((TextView) row.findViewById(R.id.search_pager_history_item_url)).getText().toString());
        row.performClick();
        waitUntil("page titled Copied", () -> "Copied".equals(TabController.INSTANCE.getCurrentTab().getCurTitle()));
    }

    /** The open tabs come back after the browser is closed and started again. */
    @Test
    public void tabsRestoredAfterRestart() {
        ActivityController<MainActivity> c = open(pages.url("Kept1"), "Kept1");
        Application app = RuntimeEnvironment.getApplication();
        BrowserUtil.INSTANCE.openPageInBrowser(app, pages.url("Kept2"));
        c.newIntent(shadowOf(app).getNextStartedActivity());
        waitUntil("second tab", () -> "Kept2".equals(TabController.INSTANCE.getCurrentTab().getCurTitle()));
        // The activity is taken fully down, and the new one gets a plain launch intent with no
        // url, so the two tabs can only come from what the browser kept.
        c.pause().stop().destroy();

        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        waitUntil("restored current tab", () -> "Kept2".equals(TabController.INSTANCE.getCurrentTab().getCurTitle()));
        assertEquals(2, TabController.INSTANCE.getTabCount());
        // Order and focus come back: Kept1 stays at index 0 and Kept2, current at shutdown, is
        // current again.
        assertEquals(pages.url("Kept1"), TabController.INSTANCE.getTabByIndex(0).getCurUrl());
    }

}
