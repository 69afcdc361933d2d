/*
 * Builds the search suggestion page: a history block above a two-tab ViewPager of hot queries and
 * hot websites. History comes from SearchHistoryManager and can be cleared, expanded or collapsed.
 * The tab opened first comes from the defaultSelect argument. History clicks read
 * mOnSearchClickListener when the click happens, while the hot pages get the listener's value at
 * the moment initTablayout builds HotViewAdapter. For that reason, setmOnSearchClickListener has
 * to be called before the view is created for hot-item clicks to arrive.
 */
package com.download.ytb.search;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.common.unit.util.ScreenUtils;
import com.download.ytb.search.adpter.HotViewAdapter;
import com.download.ytb.search.manager.SearchHistoryManager;
import com.download.ytb.search.view.SearchLayout;
import com.download.ytb.utils.ResourceUtils;
import com.download.ytbgp.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

//搜索提示
public class SearchKeywordFragment extends Fragment {

    private String mCurSearchText;
    private int defaultSelect = 0;
    private SearchLayout searchHistory;
    private ImageView historyDel;
    private LinearLayout historyLayout;
    private SmartTabLayout tabLayout;
    private ViewPager viewPager;

    private List<String> titleList = new ArrayList<>();

    /**
     * The value is read back in onCreate and defaults to 0 when the argument is absent; it is used
     * as an index into titleList order.
     */
    public static SearchKeywordFragment newInstance(int _defaultSelect) {
        Bundle args = new Bundle();
        args.putInt("defaultSelect", _defaultSelect);
        SearchKeywordFragment fragment = new SearchKeywordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            defaultSelect = getArguments().getInt("defaultSelect", 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_keyword, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        searchHistory = view.findViewById(R.id.searchHistory);
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewPager);
        historyDel = view.findViewById(R.id.historyDel);
        historyLayout = view.findViewById(R.id.historyLayout);

        // Clearing the history only hides the block here. It is shown again only when initView
        // runs and finds a non-empty list.
        historyDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchHistoryManager.getInstance().clearHistory();
                historyLayout.setVisibility(View.GONE);
            }
        });

        // A null list and an empty list both hide the history block.
        if (SearchHistoryManager.getInstance().getHistoryList() != null && SearchHistoryManager.getInstance().getHistoryList().size() > 0) {
            historyLayout.setVisibility(View.VISIBLE);
        } else {
            historyLayout.setVisibility(View.GONE);
        }

        searchHistory.setData(SearchHistoryManager.getInstance().getHistoryList());
        searchHistory.setOnItemTitleClickListener(new SearchLayout.OnItemTitleClickListener() {
            @Override
            public void onItemTitle(String title) {
                // The listener field is read at click time, so a listener set after the view was
                // built still receives history clicks, tagged with the source "history".
                if (mOnSearchClickListener != null) {
                    mOnSearchClickListener.onSearch(title, "history");
                }
            }
        });
        searchHistory.setOnMoreClickListener(new SearchLayout.OnMoreClickListener() {
            @Override
            public void onShowMore(boolean isMore) {
                // Both branches rebuild the chips the same way: they remove the old views, set the
                // hide flag, and bind the full list again. isMore true clears the flag and false
                // sets it, so SearchLayout redraws under the new flag.
                if (isMore) {
                    searchHistory.removeView();
                    searchHistory.setHide(false);
                    searchHistory.setData(SearchHistoryManager.getInstance().getHistoryList());
                } else {
                    searchHistory.removeView();
                    searchHistory.setHide(true);
                    searchHistory.setData(SearchHistoryManager.getInstance().getHistoryList());
                }
            }
        });

        // Titles must be filled before initTablayout, which skips all tab and pager setup while
        // titleList is empty.
        initData();
        initTablayout();
    }

    private void initData() {
        // Clearing first keeps exactly two titles even if initView runs again for a recreated
        // view.
        titleList.clear();
        titleList.add(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.search_tab_hot_query));
        titleList.add(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.search_tab_hot_website));
    }

    private void initTablayout() {
        if (titleList != null && titleList.size() != 0) {
            tabLayout.setTabTextColor(0x99000000, 0xde000000);
            tabLayout.setTabTextSize(ScreenUtils.dipConvertPx(getContext(), 14), ScreenUtils.dipConvertPx(getContext(), 16));
            tabLayout.setBold(true);

            viewPager.setPageMargin(0);
            viewPager.setPageMarginDrawable(new ColorDrawable(getResources().getColor(android.R.color.holo_green_dark)));
            // With only two pages, a limit of 5 keeps both page fragments alive, so switching tabs
            // does not recreate them.
            viewPager.setOffscreenPageLimit(5);

            // The listener is passed by its current value. A later call to
            // setmOnSearchClickListener changes the field but not what this adapter already holds.
            HotViewAdapter mAdapter = new HotViewAdapter(getChildFragmentManager(), titleList, mOnSearchClickListener);
            viewPager.setAdapter(mAdapter);

            tabLayout.setViewPager(viewPager);
            // defaultSelect indexes titleList order: 0 opens the hot-query tab and 1 opens the
            // hot-website tab.
            viewPager.setCurrentItem(defaultSelect);
        }
    }

    private void searchSuggestion() {
        if (TextUtils.isEmpty(mCurSearchText)) {
            return;
        }
    }

    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            searchSuggestion();
        }
    };

    /**
     * query is the text to search; from names where it came from, such as "history" for a history
     * chip.
     */
    public interface OnSearchClickListener {
        void onSearch(String query, String from);
    }

    public OnSearchClickListener mOnSearchClickListener;

    public void setmOnSearchClickListener(OnSearchClickListener mOnSearchClickListener) {
        this.mOnSearchClickListener = mOnSearchClickListener;
    }
}
