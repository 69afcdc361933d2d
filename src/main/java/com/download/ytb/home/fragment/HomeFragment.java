/*
 * Builds the home screen: it inflates the layout, picks the tab titles, styles the floating
 * button, sets up the tab strip and pager, and wires the top search bar. The search bar also
 * rotates hot-query text. onViewCreated reads one persisted flag and passes it to each init step
 * in a fixed order. The index field and the hotQueryLoop runnable are shared between the first
 * text shown and the repeating ticks, and onDestroyView removes the pending tick. Tapping the
 * search bar starts a search activity and passes it the text currently shown; tapping the menu
 * posts an event that opens the drawer.
 */
package com.download.ytb.home.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.syrenor.spn.R;
import com.common.unit.FlurryUtil;
import com.common.unit.Tools;
import com.common.unit.util.EventbusUtils;
import com.common.unit.util.ShapeDrawableUtil;
import com.download.ytb.home.adapter.ChannelTabAdapter;
import com.download.ytb.home.bean.EventbusEvents;
import com.download.ytb.home.inf.HomeAnimListener;
import com.download.ytb.search.bean.HotBean;
import com.download.ytb.search.manager.SearchHotManager;
import com.download.ytb.shorts.ShortsFragment;
import com.download.ytb.start.YtbApplication;
import com.download.ytb.utils.ResourceUtils;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import us.zaltemex.common.utils.MMKVUtils;

public class HomeFragment extends Fragment implements View.OnClickListener {

    private HomeAnimListener homeAnimListener ;
    /**
     * Resolved once when the class loads, through ResourceUtils; initData chooses between this
     * array and the next by the persisted flag.
     */
    private static final String[] TAB_TITLES_DEFAULT = new String[]{
            ResourceUtils.readStrResToStr(R.string.tab_shorts)
    } ;
    private static final String[] TAB_TITLES_EXAMINE = new String[]{
            ResourceUtils.readStrResToStr(R.string.tab_shorts)
    } ;

    private ChannelTabAdapter tabAdapter;
    private ViewPager viewPager;
    private SmartTabLayout tabLayout;
    /**
     * Kept as a single instance that setTabTitleList clears and refills in place, rather than
     * replacing the list.
     */
    private ArrayList<String> titleList = new ArrayList<>();
    private RelativeLayout floatingActionButton ;
    /**
     * Set in onAttach and cleared in onDetach, so it is only non-null while the fragment is
     * attached.
     */
    private Context context;
    private TextView mTvSearch;//主界面上方搜索栏
    private ImageView mIvMenu;//主页菜单
    private ShortsFragment shortsFragment ;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (viewPager != null && isVisibleToUser) {
            int currentItem = viewPager.getCurrentItem();
            if (currentItem >= 0 && currentItem < titleList.size()) {
                if (currentItem == 0) {
                } else if (currentItem == 1) {
                }
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.download.ytbgp.R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Defaults to false when the key was never stored. It then selects the second title set
        // and hides the search bar.
        boolean needShowDownloadButton = MMKVUtils.getBoolean("mmkv_key_need_show_download_button", false) ;

        // initOtherView must run before initTablayout, because initTablayout hands
        // floatingActionButton to the adapter and the field is null until initOtherView sets it.
        initData(needShowDownloadButton);
        initOtherView();
        initTablayout(needShowDownloadButton) ;
        initUrlBarLayout(needShowDownloadButton) ;
    }

    private void initUrlBarLayout(boolean needShowDownloadButton) {

        TextView tvSearch = getView().findViewById(com.download.ytbgp.R.id.tv_search) ;
        // The bar is only hidden; its views are still looked up and their click listeners still
        // set below.
        if (!needShowDownloadButton) {

            tvSearch.setVisibility(View.GONE);
        }
        mIvMenu = getView().findViewById(com.download.ytbgp.R.id.iv_menu);
        mTvSearch = getView().findViewById(com.download.ytbgp.R.id.tv_search);
        // The first entry is shown at once, and then the 10-second loop takes over. For a list of
        // 3: item 0 is shown now and index becomes 1; the first tick shows item 1 (index 2); the
        // next shows item 2, index becomes 3 and wraps to 0.
        if (SearchHotManager.getInstance().getHotQuery() != null) {
            if (index < SearchHotManager.getInstance().getHotQuery().size()) {
                //轮播文案
                if (!Tools.isGoogleVersion()) {
                    mTvSearch.setText(((HotBean) SearchHotManager.getInstance().getHotQuery().get(index)).text);
                }
                index++;
            }
            loopShowHotQuery();
        }
        mIvMenu.setOnClickListener(this);
        mTvSearch.setOnClickListener(this);
    }

    /**
     * Read and advanced both by initUrlBarLayout and by the loop's ticks. Only the loop wraps it
     * back to 0.
     */
    int index = 0;
    /**
     * Kept so that onDestroyView can remove the pending tick.
     */
    private Runnable hotQueryLoop;
    private void loopShowHotQuery() {
        // Re-posts itself every 10000 ms for as long as getHotQuery() is non-null. It stops
        // when a tick finds the list null or when the view is destroyed.
        mTvSearch.postDelayed(hotQueryLoop = new Runnable() {
            @Override
            public void run() {
                if (SearchHotManager.getInstance().getHotQuery() != null) {
                    if (index < SearchHotManager.getInstance().getHotQuery().size()) {
                        if (!Tools.isGoogleVersion()) {
                            mTvSearch.setText(((HotBean) SearchHotManager.getInstance().getHotQuery().get(index)).text);
                        }
                        index++;
                    }
                    // The wrap check runs after the increment. If the list has shrunk so that
                    // index is already past its end, the tick shows nothing and only resets index
                    // to 0.
                    if (index >= SearchHotManager.getInstance().getHotQuery().size()) {
                        index = 0;
                    }
                    loopShowHotQuery();
                }
            }
        }, 10000L);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == com.download.ytbgp.R.id.iv_menu) {
            //打开主菜单
            EventbusUtils.post(new EventbusEvents.OpenDrawerEvent());
        } else if (id == com.download.ytbgp.R.id.tv_search) {
            //打开搜索页
            launchBrowserSearchPager(false);
        }
    }


    /**
     * Logs the click with sq_switch set to visible or invisible; the flag behind it defaults to
     * true. The search activity is started by class name.
     */
    public void launchBrowserSearchPager(boolean isFromGuide) {
        //打开搜索页
        Map<String, String> params = new HashMap<>();
        boolean needShowSearchContent = MMKVUtils.getBoolean("mmkv_key_need_show_ses_content", true);
        if (needShowSearchContent) {
            params.put("sq_switch", "visible");
        } else {
            params.put("sq_switch", "invisible");
        }
        FlurryUtil.logEvent("home_native_search_bar_click", params);
        Intent search = new Intent().setClassName(getActivity(), "com.download.ytb.search.SearchActiv"); // by name until search builds

        if (Tools.isGoogleVersion()) {

            search.putExtra("home_show_hot_query", "");
        } else {

            // getText() returns a CharSequence. This needs initUrlBarLayout to have set mTvSearch
            // first, which also holds when the method is called from outside with isFromGuide
            // true.
            search.putExtra("home_show_hot_query", mTvSearch.getText());
        }

        search.putExtra("is_from_guide", isFromGuide);
        getActivity().startActivity(search);
    }




    private void initData(boolean needShowDownloadButton) {

        if (needShowDownloadButton) {

            setTabTitleList(TAB_TITLES_DEFAULT);
        } else {

            setTabTitleList(TAB_TITLES_EXAMINE);
        }
    }

    /**
     * tabLayout数据获取与显示
     */
    public void initTablayout(boolean needShowDownloadButton) {
        // Returns before the view exists or while no titles are set, leaving tabLayout and
        // viewPager as they were.
        if (titleList == null || titleList.size() == 0 || getView()==null) {
            return;
        }
        tabLayout = getView().findViewById(com.download.ytbgp.R.id.tabLayout);
        viewPager = getView().findViewById(com.download.ytbgp.R.id.viewPager);
        // Both colours are black with alpha only: 0x99 is 153/255, about 60% opacity, and 0xDE is
        // 222/255, about 87%.
        tabLayout.setTabTextColor(0x99000000, 0xDE000000);
        tabLayout.setBold(true);

        viewPager.setPageMargin(0);
        viewPager.setPageMarginDrawable(new ColorDrawable(getResources().getColor(android.R.color.holo_green_dark)));
        // Keeps up to 5 pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(5);
        // The tabs are hidden and a single fixed "Shorts" page is used only when this stored flag
        // is false and Tools.isGoogleVersion() is true. Otherwise titleList drives the pages.
        if (!MMKVUtils.getBoolean("MMKV_KEY_NEED_GOOGLE_SHOW_MAIN_YTB_VIDEO", false) && Tools.isGoogleVersion()) {
            tabLayout.setVisibility(View.GONE);
            //只显示Short
            ArrayList<String> shortsList = new ArrayList<>() ;
            shortsList.add("Shorts") ;
            tabAdapter = new ChannelTabAdapter(getChildFragmentManager(), shortsList, false);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            tabAdapter = new ChannelTabAdapter(getChildFragmentManager(), titleList, true);
        }
        tabAdapter.setParentFragment(this, floatingActionButton) ;
        viewPager.setAdapter(tabAdapter);
        tabLayout.setViewPager(viewPager);
        viewPager.setCurrentItem(0);
    }

    private void initOtherView() {
        floatingActionButton = getView().findViewById(com.download.ytbgp.R.id.floating_action_button) ;
        // Background is created from the application context with 20.0f and white.
        GradientDrawable shapeDrawable = ShapeDrawableUtil.getShapeDrawable(YtbApplication.getContext(),
                20.0f,
                "#ffffff") ;
        floatingActionButton.setBackground(shapeDrawable);
    }


    /**
     * Creates the ShortsFragment on first call and returns that same cached instance afterwards.
     */
    public ShortsFragment showShorts(){

        if(shortsFragment == null){
            shortsFragment = new ShortsFragment() ;
        }
        return shortsFragment ;
    }

    @Override
    public void onDestroyView() {
        // hotQueryLoop is only set when the hot-query list was non-null, so both checks are needed
        // before removing it.
        if (mTvSearch != null && hotQueryLoop != null) {
            mTvSearch.removeCallbacks(hotQueryLoop);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setHomeAnimListener(HomeAnimListener inf) {

        homeAnimListener = inf;
    }




    /**
     * Always applies the default titles, whatever the flag is; the flag only sets search-bar
     * visibility. initTablayout then builds a new adapter, and it does nothing when there is no
     * view.
     */
    public void reloadViews(boolean needShowDownloadButton){

        View view = getView() ;
        if (view != null) {
             view.findViewById(com.download.ytbgp.R.id.tv_search).setVisibility(needShowDownloadButton ? View.VISIBLE : View.GONE) ;
        }
        setTabTitleList(TAB_TITLES_DEFAULT) ;
        initTablayout(needShowDownloadButton) ;

    }

    private void setTabTitleList(String[] titlesArray){
        titleList.clear() ;
        titleList.addAll(Arrays.asList(titlesArray)) ;
    }
}
