package com.download.ytb.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.common.unit.ClickHelper;
import com.download.ytb.details.VideoDetailsActiv;
import com.download.ytb.myfile.MyFileActivityTest;
import com.download.ytb.search.adpter.SearchResultAdapter;
import com.download.ytb.search.manager.SearchHistoryManager;
import com.download.ytb.search.view.SearchLayout;
import com.download.ytb.start.MainActivity;
import com.download.ytbgp.R;
import com.syrenor.base.util.FormatUtils;
import com.syrenor.dao.DaoUtils;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.downwebvideo.WebDownLoadDialog;
import com.syrenor.spn.settings.MainPreference;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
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

    /** The results of a search for text, once listed. */
    private static RecyclerView results(SearchActiv search, String text) throws InterruptedException {
        search(search, text);
        RecyclerView list = search.getVisibleFragment().getView().findViewById(R.id.list);
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    /**
     * Taps a result's download button. ClickHelper keeps the time of an earlier test's tap, and
     * Robolectric's clock starts again each test: a tap is stamped now, then the clock passes its 500 ms.
     */
    private static void download(RecyclerView list, int i) {
        ClickHelper.getInstance().clickable(Long.MIN_VALUE);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        row(list, i).findViewById(R.id.down).performClick();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<DownloadItemData> downloads() {
        return DaoUtils.INSTANCE.getDownloadSession().getDownloadItemDataDao().queryBuilder().list();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The home search bar opens the search screen; typing lists the stand-in's suggestions. */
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

    /** A search is kept in the history shown on the keyword page (and stored); clearing empties it. */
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

    /** History tags fill a row up to its budget (the screen less 16dp), each counted as its width and margins. */
    @Test
    @Config(qualifiers = "w360dp-mdpi")
    public void historyTagsFillTheirRow() {
        SearchLayout tags = new SearchLayout(RuntimeEnvironment.getApplication(), null);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < 10; i++) words.add("w" + i);
        tags.setData(words);
        assertEquals(1, tags.getChildCount());
    }

    /** A word of the hot searches tab (assets hot_query.json) opens its results. */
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

    /** Recreated by the system on the keyword page or on a results page, the screen comes back at its keyword page. */
    @Test
    public void pagesComeBackAfterRecreation() {
        open();
        ActivityController<SearchActiv> screen = screens.get(0);
        screen.recreate();
        settle();
        assertTrue(screen.get().getVisibleFragment() instanceof SearchKeywordFragment);
        search(screen.get(), "and");
        screen.recreate();
        settle();
        assertTrue(screen.get().getVisibleFragment() instanceof SearchKeywordFragment);
    }

    /** A YouTube URL opens video details for its id; another URL opens the browser. */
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

        search(search, base + "page?v=abc");
        assertEquals(base + "page?v=abc", nextStarted().getDataString());
    }

    /** A link on the clipboard is offered once when the search screen shows; "get" opens its video. */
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

    /** A word's results come a page at a time from the results page; scrolling to the end loads the rest; a row opens details. */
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

    /**
     * A result's download analyses its video and lists its streams with their sizes; a
     * video-only stream comes down with its audio track, merged into one row of My files.
     */
    @Test
    public void videoOnlyStreamIsDownloadedWithItsAudioAndMerged() throws Exception {
        File dir = Files.createTempDirectory("downloads").toFile();
        MainPreference.INSTANCE.setDefaultDownloadDir(dir.getAbsolutePath());
        System.setProperty("robolectric.bindRealServices", "true"); // the merge binds MediaMergeService
        RecyclerView list = results(open(), "mountain lake");
        long seconds = ((SearchResultAdapter) list.getAdapter()).getData().get(0).dur / 1000;
        download(list, 0);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof WebDownLoadDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView videos = dialog.findViewById(R.id.video_rcy);
        assertEquals(4, videos.getAdapter().getItemCount()); // 360p muxed; 1080p, 720p, 480p video only
        View hd = MyFileActivityTest.laidOutRow(videos, 2);
        assertEquals("720P", text(hd, R.id.item_resolution));
        // The stand-in's sizes: 1000 bytes a second for 720p, 300 for the audio it is merged with.
        assertEquals(FormatUtils.getSimpleSizeText(1300 * seconds), text(hd, R.id.item_size));
        assertEquals(FormatUtils.getSimpleSizeText(300 * seconds),
                text(MyFileActivityTest.laidOutRow(dialog.findViewById(R.id.music_rcy), 0), R.id.item_size));

        hd.findViewById(R.id.item_layout).performClick();
        dialog.findViewById(R.id.down_btn).performClick();
        // The merge waits for the service to be bound on the main looper, not idled before the
        // extractor is given the tracks of the group's two files.
        for (int i = 0; i < 500 && downloads().size() < 2; i++) Thread.sleep(20);
        for (DownloadItemData d : downloads()) {
            boolean audio = d.getGroupType() == 1;
            assertTrue(d.getUrl(), d.getUrl().contains(audio ? "&itag=140" : "&itag=136"));
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(d.getFileAbsName()), audio
                    ? MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)
                    : MediaFormat.createVideoFormat("video/avc", 1280, 720), new byte[1000]);
        }
        MyFileActivityTest.waitFor("merged", () -> downloads().size() == 1
                && downloads().get(0).getGroupStatus() == DownloadItemData.Status.Running_Merge_DONE.INSTANCE.getId());
        DownloadItemData merged = downloads().get(0);
        assertTrue(new File(merged.getFileAbsName()).exists());
        assertEquals(1, dir.list().length);
        RecyclerView files = MyFileActivityTest.open().findViewById(R.id.download_rc);
        MyFileActivityTest.waitFor("one row", () -> files.getAdapter().getItemCount() == 2);
        assertEquals(merged.getTitle(), text(MyFileActivityTest.laidOutRow(files, 1), R.id.video_name));
        System.clearProperty("robolectric.bindRealServices");
    }

    /** A result whose video is gone (its watch page says unavailable): the error text, no quality dialog. */
    @Test
    public void downloadOfAGoneVideoShowsTheError() throws Exception {
        SearchActiv search = open();
        RecyclerView list = results(search, "mountain lake");
        ((SearchResultAdapter) list.getAdapter()).getData().get(0).id = "zzzzzzzzzzz";
        download(list, 0);
        String error = search.getString(R.string.youtube_analy_other_error);
        waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof WebDownLoadDialog);
        assertNull(search.getSupportFragmentManager().findFragmentByTag("MainActivity")); // the analysing strip is gone
    }
}
