package com.download.ytb.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.download.ytb.details.VideoDetailsActiv;
import com.download.ytb.search.adpter.SearchResultAdapter;
import com.download.ytb.search.manager.SearchHistoryManager;
import com.download.ytb.start.MainActivity;
import com.download.ytbgp.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import us.zaltemex.common.utils.MMKVUtils;
import us.zaltemex.common.utils.SPUtil;

@RunWith(RobolectricTestRunner.class)
public class SearchActivTest {

    private String base;
    private final List<ActivityController<SearchActiv>> screens = new ArrayList<>();

    @Before
    public void server() {
        base = StandInServer.start();
        MMKVUtils.putString("v2mate_debug_outside_key", base);
    }

    /** The screens a test opened are closed, so their result pages let go of the download observers. */
    @After
    public void closeScreens() {
        for (ActivityController<SearchActiv> screen : screens) screen.pause().stop().destroy();
        screens.clear();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    private static void settle() {
        for (int i = 0; i < 10; i++) ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /** The search screen as the home search bar starts it (Google builds send an empty hot query). */
    private SearchActiv open(Intent intent) {
        ActivityController<SearchActiv> screen = Robolectric.buildActivity(SearchActiv.class, intent).setup();
        screens.add(screen);
        settle();
        return screen.get();
    }

    private SearchActiv open() {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.download.ytb.search.SearchActiv");
        intent.putExtra("home_show_hot_query", "");
        intent.putExtra("is_from_guide", false);
        return open(intent);
    }

    /** Types text into the box and presses the keyboard's search key. */
    private static void search(SearchActiv search, String text) {
        EditText box = search.findViewById(R.id.searchText);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    /** The row the list shows at position i, bound by its adapter. */
    private static View row(RecyclerView list, int i) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Q1: the home search bar opens the search screen; typing lists the stand-in's suggestions. */
    @Test
    public void homeSearchBarOpensSearchAndTypingShowsSuggestions() throws Exception {
        MMKVUtils.putBoolean("mmkv_key_need_show_download_button", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_search).performClick();
        Intent started = nextStarted();
        assertEquals(SearchActiv.class.getName(), started.getComponent().getClassName());
        SearchActiv search = open(started);
        assertTrue(search.getVisibleFragment() instanceof SearchKeywordFragment);

        EditText box = search.findViewById(R.id.searchText);
        box.setText("kay");
        RecyclerView sug = search.findViewById(R.id.sugList);
        waitUntil(() -> sug.getVisibility() == View.VISIBLE);
        // The title word and the title that hold "kay", shortest first.
        assertEquals(2, sug.getAdapter().getItemCount());
        View first = row(sug, 0);
        assertEquals("kayak", ((TextView) first.findViewById(R.id.text)).getText().toString());
        assertEquals("exploring a mountain lake by kayak", ((TextView) row(sug, 1).findViewById(R.id.text)).getText().toString());
        first.findViewById(R.id.sugplace).performClick();
        assertEquals("kayak", box.getText().toString());
    }

    /** Q1: a search is kept in the history shown on the keyword page (and stored); clearing empties it. */
    @Test
    public void searchIsKeptInHistoryAndCleared() throws Exception {
        SearchActiv search = open();
        search(search, "kitchen");
        assertTrue(search.getVisibleFragment() instanceof SearchResultFragment);
        search.onBackPressed();
        settle();
        View keywords = search.getVisibleFragment().getView();
        assertEquals(View.VISIBLE, keywords.findViewById(R.id.historyLayout).getVisibility());
        LinearLayout firstRow = (LinearLayout) ((LinearLayout) keywords.findViewById(R.id.searchHistory)).getChildAt(0);
        assertEquals("kitchen", ((TextView) firstRow.getChildAt(0)).getText().toString());
        assertTrue(((String) SPUtil.get(search, "search_history_file", "key_search_history_str", "")).contains("\"kitchen\""));

        keywords.findViewById(R.id.historyDel).performClick();
        assertEquals(View.GONE, keywords.findViewById(R.id.historyLayout).getVisibility());
        assertTrue(SearchHistoryManager.getInstance().getHistoryList().isEmpty());
        assertEquals("", SPUtil.get(search, "search_history_file", "key_search_history_str", "x"));
    }

    /** Q1/Q3: a word of the hot searches tab (assets hot_query.json) opens its results. */
    @Test
    public void hotWordOpensItsResults() throws Exception {
        SearchActiv search = open();
        ViewPager pager = search.getVisibleFragment().getView().findViewById(R.id.viewPager);
        SearchHotFragment words = (SearchHotFragment) pager.getAdapter().instantiateItem(pager, 0);
        RecyclerView list = words.getView().findViewById(R.id.list1);
        row(list, 0).performClick();
        settle();
        assertEquals("Piano music", ((EditText) search.findViewById(R.id.searchText)).getText().toString());
        SearchResultAdapter adapter = (SearchResultAdapter) ((RecyclerView) search.getVisibleFragment().getView().findViewById(R.id.list)).getAdapter();
        waitUntil(() -> adapter.getItemCount() > 0);
        assertEquals(1, adapter.getItemCount());
        assertEquals("Piano Relaxing Music Mix", adapter.getData().get(0).title);
    }

    /** Q2: a YouTube URL opens video details for its id; another URL opens the browser. */
    @Test
    public void youtubeUrlOpensDetailsAndOtherUrlOpensTheBrowser() {
        SearchActiv search = open();
        search(search, "https://youtu.be/bW7xRe2NcY1");
        Intent details = nextStarted();
        assertEquals(VideoDetailsActiv.class.getName(), details.getComponent().getClassName());
        assertEquals("bW7xRe2NcY1", details.getStringExtra("videoId"));

        search(search, base + "watch?list=x");
        Intent browser = nextStarted();
        assertEquals(com.syrenor.spn.MainActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(base + "watch?list=x", browser.getDataString());
    }

    /** Q1: a link on the clipboard is offered once when the search screen shows; "get" opens its video. */
    @Test
    public void copiedLinkIsOfferedOnceAndOpensItsVideo() {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("", "https://www.youtube.com/watch?v=bW7xRe2NcY1"));
        open();
        android.app.Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof SearchCopyDialog && offer.isShowing());
        offer.findViewById(R.id.get_tv).performClick();
        Intent details = nextStarted();
        assertEquals(VideoDetailsActiv.class.getName(), details.getComponent().getClassName());
        assertEquals("bW7xRe2NcY1", details.getStringExtra("videoId"));

        open();
        assertTrue(offer == ShadowDialog.getLatestDialog());
    }

    /** Q3: a word's results come a page at a time from the results page; scrolling to the end loads the rest; a row opens details. */
    @Test
    public void resultsLoadThenMoreOnScroll() throws Exception {
        SearchActiv search = open();
        search(search, "and");
        RecyclerView list = search.getVisibleFragment().getView().findViewById(R.id.list);
        SearchResultAdapter adapter = (SearchResultAdapter) list.getAdapter();
        waitUntil(() -> adapter.getItemCount() > 0);
        assertEquals(8, adapter.getItemCount());
        assertEquals("How to Bake Sourdough Bread at Home", adapter.getData().get(0).title);
        assertEquals("Kitchen Basics", adapter.getData().get(0).uploaderName);
        assertEquals(905000, adapter.getData().get(0).dur);
        assertEquals(1245001, adapter.getData().get(0).viewCount);

        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 600);
        list.scrollBy(0, 100000);
        waitUntil(() -> adapter.getItemCount() == 10);

        row(list, 9).performClick();
        Intent details = nextStarted();
        assertEquals(VideoDetailsActiv.class.getName(), details.getComponent().getClassName());
        assertEquals(adapter.getData().get(9).id, details.getStringExtra("videoId"));
    }

    /** An empty or blank query is refused with a toast; the keyword page stays. */
    @Test
    public void emptyQueryIsRefused() {
        SearchActiv search = open();
        String refused = search.getString(com.syrenor.spn.R.string.search_no_content);
        search(search, "   ");
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertTrue(search.getVisibleFragment() instanceof SearchKeywordFragment);
    }
}
