/*
 * Searches for mQuery and lists the hits as SearchInfoBean rows, with paging. getData requests the
 * results page in JSON form, maps each item to a row, and posts the UI update to the list. The
 * first page replaces the rows or shows an empty or error state; each later page is asked for with
 * the continuation token from the previous reply and appended on pull-up. When scrolling stops,
 * the visible rows go to PreThreadPoolExecutor for pre-analysis. Download states are observed
 * while the view exists: a finished download clears the downing flag on matching rows, and once no
 * row is downing, the AnimListener is told to hide.
 */
package com.download.ytb.search;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.download.DownloadFileFacade;
import com.syrenor.spn.ui.ToastUtil;
import com.common.unit.ALog;
import com.common.unit.AbandonHandler;
import com.common.unit.Tools;
import com.common.unit.net.DefaultRequestCallback;
import com.common.unit.util.ResourceUtils;
import com.download.ytb.details.preAnalysis.PreThreadPoolExecutor;
import com.download.ytb.home.bean.YtWebBaseBean;
import com.download.ytb.home.bean.YtWebForyouBean;
import com.download.ytb.home.fragment.HomeBaseFragment;
import com.download.ytb.search.adpter.SearchResultAdapter;
import com.download.ytb.search.bean.SearchInfoBean;
import com.download.ytb.view.PageStateLayout;
import com.download.ytbgp.R;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.BallPulseFooter;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import us.zaltemex.common.utils.MMKVUtils;

public class SearchResultFragment extends HomeBaseFragment {

    private SearchResultAdapter adapter;

    private RecyclerView recyclerView;

    private LottieAnimationView mUrlBarLottie;
    private AnimListener homeAnimListener;
    private String mQuery;
    public SearchResultFragment() {
    }

    /**
     * Only mQuery is written to the saved state and restored in onCreate.
     */
    public SearchResultFragment(String query, LottieAnimationView mUrlBarLottie) {
        this.mQuery = query;
        this.mUrlBarLottie = mUrlBarLottie;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the empty constructor leaves mQuery null, so the query is restored here
        // before onCreateView calls getData.
        if (savedInstanceState != null) mQuery = savedInstanceState.getString("query");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("query", mQuery);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the observeDownState call in onCreateView, so each view has one registration;
        // both observers are removed by this fragment as their owner.
        removeObserveDownState();
    }

    private void removeObserveDownState() {
        ALog.i("VideoDetailsActiv-removeObserveDownState-->");
        // Removes by owner, which drops every observer this fragment registered on the two
        // sources.
        DownloadFileFacade.Companion.instance().getDownloadItems().removeObservers(this);
        DownloadFileFacade.Companion.instance().getNewDownloadedItem().removeObservers(this);
    }

    private void observeDownState() {
        // For each item whose status is Succeeded, its URL goes to deal_observeDownState on the
        // main thread, posted through uiHandler when the callback runs elsewhere. An exception on
        // one item is caught so the rest are still checked.
        DownloadFileFacade.Companion.instance().getDownloadItems().observe(this, downloadItemDataList -> {
            for (DownloadItemData itemData : downloadItemDataList) {
                try {
                    int status = itemData.getStatus().getId();
                    final String url = itemData.getUrl();
                    if (status == DownloadItemData.Status.Succeeded.INSTANCE.getId()) {
                        if (Tools.isMainThread()) {
                            deal_observeDownState(url);
                        } else {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    deal_observeDownState(url);
                                }
                            });
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        DownloadFileFacade.Companion.instance().getNewDownloadedItem().observe(this, itemData -> {
            // Null items are ignored. A succeeded item sets the persisted flag
            // download_show_red_dot, and nothing here clears it.
            if (itemData == null) {
                return;
            }
            int status = itemData.getStatus().getId();
            if (status == DownloadItemData.Status.Succeeded.INSTANCE.getId()) {
                MMKVUtils.putBoolean("download_show_red_dot", true);
            }
        });
    }

    private AbandonHandler uiHandler = new AbandonHandler();

    /**
     * 下载成功回调
     *
     * @param url
     */
    final void deal_observeDownState(final String url) {
        try {
            // Clears downing on every row whose downurl equals the finished URL and pushes the
            // list back to the adapter. A row with an empty downurl never matches.
            List<SearchInfoBean> dataList = adapter.getData();
            if (dataList != null && dataList.size() > 0) {
                for (int i = 0; i < dataList.size(); i++) {
                    SearchInfoBean infoBean = dataList.get(i);
                    if (!TextUtils.isEmpty(infoBean.downurl) && infoBean.downurl.equals(url)) {//这些条目需要变更为未下载状态
                        infoBean.downing = false;
                        dataList.set(i, infoBean);
                        adapter.setDataList(this, dataList);
                    }

                }
            }
            // Re-reads the list after the updates. Hide is sent only when no row is still downing;
            // an empty list skips the check, so no hide is sent.
            dataList = adapter.getData();
            if (dataList != null && dataList.size() > 0) {// 判断是否需要隐藏底部动画
                boolean isNeedHide = true;
                for (int i = 0; i < dataList.size(); i++) {
                    SearchInfoBean infoBean = dataList.get(i);
                    if (infoBean.downing) {
                        isNeedHide = false;
                        break;
                    }
                }

                if (isNeedHide) {
                    //恢复到默认图标，状态隐藏
                    if (homeAnimListener != null) {
                        homeAnimListener.onhide();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SmartRefreshLayout smartRefreshLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_result, container, false);
        initView(view);
        observeDownState();
        return view;
    }

    private void initSmartRefreshLayout(View view) {
        smartRefreshLayout = view.findViewById(R.id.smartRefreshLayout);
        smartRefreshLayout.setRefreshHeader(new MaterialHeader(getContext()));
        smartRefreshLayout.setRefreshFooter(new BallPulseFooter(getContext()));
        smartRefreshLayout.setEnableRefresh(false);//是否启用下拉刷新功能
        smartRefreshLayout.setEnableLoadMore(true);//是否启用上拉加载功能
        // Pull-to-refresh is disabled just above, so this listener has no work to do.
        smartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
            }
        });
        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // While the results page gave a token for a next page, that page is fetched.
                // Otherwise loading is marked finished and successful straight away, and a
                // no-more-data toast is shown.
                if (!TextUtils.isEmpty(mContinuation)) {
                    getData();
                    return;
                }
                smartRefreshLayout.finishLoadMore(true);//传入false表示加载失败
                ToastUtil.show(smartRefreshLayout.getContext(), ResourceUtils.readStrResToStr(getContext(), com.syrenor.spn.R.string.no_more_data));
            }
        });
    }

    private void initView(View view) {
        initSmartRefreshLayout(view);
        recyclerView = view.findViewById(R.id.list);
        adapter = new SearchResultAdapter(getContext());
        recyclerView.setAdapter(adapter);
        // Pre-analysis runs only when scrolling comes to rest, not on every scroll frame.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            /**
             * Callback method to be invoked when RecyclerView's scroll state changes.
             *
             * @param recyclerView The RecyclerView whose scroll state has changed.
             * @param newState     The updated scroll state. One of{@link RecyclerView#SCROLL_STATE_IDLE},
             *{@link RecyclerView#SCROLL_STATE_DRAGGING} or {@link RecyclerView#SCROLL_STATE_SETTLING}.
             */
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    preAnalysisVideoUrl(recyclerView);
                }
            }
        });
        // Forwards the adapter's show event to homeAnimListener when one is set; the matching hide
        // comes from deal_observeDownState.
        adapter.setAnimListener(new SearchResultAdapter.AnimListener() {
            @Override
            public void onshow() {
                ALog.d("jdoe", "play anim onshow");
                if (homeAnimListener != null) {
                    homeAnimListener.onshow();
                }
            }
        });

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        // The divider drawable is taken from a color resource.
        itemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), com.syrenor.spn.R.color.transparent_black_20));
        recyclerView.addItemDecoration(itemDecoration);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        pageStateLayout = view.findViewById(R.id.pageStateLayout);
        mFlDefaultContainer = view.findViewById(R.id.fl_default_container);
        // Retry shows the loading placeholder and calls getData. After a first-page failure
        // mContinuation is still empty, so page one is requested again.
        pageStateLayout.setOnStatePageClickListener(new PageStateLayout.OnStatePageClickListener() {
            @Override
            public void onErrorNetStateClick() {
                showDefaultView(1);
                getData();
            }
        });
        // With the token cleared, this getData call is a first-page request that replaces the
        // list.
        mContinuation = null;
        getData();
    }

    private void preAnalysisVideoUrl(RecyclerView recyclerView) {
        ALog.i("200901t-SearchResultFragment-preAnalysisVideoUrl-recyclerView->" + recyclerView);

        // The cast below assumes the LinearLayoutManager that initView installs.
        if (recyclerView == null)
            return;
        if (recyclerView.getLayoutManager() == null)
            return;
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Both positions are -1 when nothing is visible; get(-1) then throws inside the try and is
        // caught, so nothing is queued.
        int firstItem = layoutManager.findFirstVisibleItemPosition();
        int lastItem = layoutManager.findLastVisibleItemPosition();

        ALog.i("200901t-SearchResultFragment-preAnalysisVideoUrl-firstItem->" + firstItem + "-lastItem->" + lastItem);

        if (adapter != null && adapter.get_dataList() != null) {
            List<SearchInfoBean> dataList = adapter.get_dataList();

            // Each visible row is queued under its id. An index outside the list throws and is
            // caught per row, so the other rows are still queued.
            for (int i = firstItem; i <= lastItem; i++) {
                try {
                    SearchInfoBean searchInfoBean = dataList.get(i);
                    if (searchInfoBean != null) {
                        PreThreadPoolExecutor.preAnalysisVideoUrl(searchInfoBean.id, searchInfoBean);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Receives the show and hide calls for the bottom animation; null is allowed and silences
     * them.
     */
    public void setAnimListener(AnimListener _listener) {
        homeAnimListener = _listener;
    }

    /**
     * 底部动画通知
     */
    public interface AnimListener {
        public void onshow();

        public void onhide();
    }

    /** The results page's token for the next page; null before the first page and after the last. */
    private String mContinuation;

    /**
     * Fetches a page of the results page for mQuery ("&pbj=1", the JSON form) into SearchInfoBean
     * rows: the first page replaces the list, a page after it (asked with its token) is appended.
     */
    private void getData() {
        // Only the first page covers the list with the loading placeholder; later pages use the
        // load-more footer.
        final boolean first = TextUtils.isEmpty(mContinuation);
        if (first) {
            showDefaultView(1);
        }
        String url = MMKVUtils.getString("v2mate_debug_outside_key", "https://") + "m.youtube.com/results?search_query="
                + Uri.encode(mQuery) + "&pbj=1" + (first ? "" : "&ctoken=" + mContinuation);
        // A new client is built per request. Rows are mapped where the reply arrives, and all view
        // work is posted to recyclerView.
        new OkHttpClient().newCall(new Request.Builder().get().url(url).build()).enqueue(new DefaultRequestCallback() {
            @Override
            public void onResponse(String response) {
                YtWebForyouBean bean = new YtWebForyouBean();
                bean.parseData(response);
                List<SearchInfoBean> rows = new ArrayList<>();
                // bean.dataList is iterated directly, so the parser must leave it non-null even
                // when the reply has no items.
                for (YtWebBaseBean.ItemBean item : bean.dataList) {
                    SearchInfoBean info = new SearchInfoBean();
                    info.id = item.videoId;
                    info.title = item.title;
                    info.uploaderName = item.ownerText;
                    info.thumbnailUrl = item.thumb;
                    // "184,233 views" gives 184233; "10:12" gives 612000 ms.
                    String views = item.viewCount == null ? "" : item.viewCount.replaceAll("[^0-9]", "");
                    // A count with no digits, such as "No views", gives 0.
                    info.viewCount = views.isEmpty() ? 0 : Long.parseLong(views);
                    long seconds = 0;
                    if (item.length != null) {
                        try {
                            // Each colon part multiplies the running total by 60 before adding, so
                            // "1:02:03" is (1*60+2)*60+3 = 3723 s. Any non-numeric part resets the
                            // whole duration to 0.
                            for (String part : item.length.split(":")) {
                                seconds = seconds * 60 + Long.parseLong(part.trim());
                            }
                        } catch (NumberFormatException e) {
                            seconds = 0;
                        }
                    }
                    info.dur = seconds * 1000;
                    rows.add(info);
                }
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the result if the fragment has been detached by the time the post
                        // runs.
                        if (getContext() == null) {
                            return;
                        }
                        // The token is stored before branching. A null or empty token makes the
                        // next pull-up end with the no-more-data toast instead of another request.
                        mContinuation = bean.nextContinuationData;
                        if (first) {
                            hideDefaultView(1);
                            // An empty first page shows the empty state and leaves the adapter's
                            // rows as they were.
                            if (rows.isEmpty()) {
                                showEmpty();
                                return;
                            }
                            adapter.setDataList(SearchResultFragment.this, rows);
                        } else {
                            smartRefreshLayout.finishLoadMore(true);
                            // Copies the current rows before appending, so the adapter gets a new
                            // list that holds both the old and the new rows.
                            List<SearchInfoBean> dataList = new ArrayList<>(adapter.getData());
                            dataList.addAll(rows);
                            adapter.setDataList(SearchResultFragment.this, dataList);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                // On failure the token is left unchanged, so a later pull-up or retry asks for the
                // same page again.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getContext() == null) {
                            return;
                        }
                        // A failed first page shows the error state, whose retry calls getData. A
                        // failed later page closes the footer as failed and shows a network-error
                        // toast.
                        if (first) {
                            hideDefaultView(1);
                            showError();
                        } else {
                            smartRefreshLayout.finishLoadMore(false);
                            ToastUtil.show(getContext(), ResourceUtils.readStrResToStr(getContext(), com.syrenor.spn.R.string.net_error));
                        }
                    }
                });
            }
        });
    }
}
