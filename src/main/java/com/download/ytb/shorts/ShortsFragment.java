/*
 * Home tab that shows short videos in a two-column grid, with pull-to-refresh and load-more driven
 * by a VideoModel. The model reports back through onRefresh and onLoadMore. Each callback posts to
 * the fragment's view so the adapter's list is replaced on the main thread and the matching
 * refresh or load-more indicator is closed. On resume the grid is refilled from
 * ShortsVideoDataManager. A ShortsVideoEvent from EventBus scrolls the grid to a given position.
 * Tapping a tile opens ShortsDetailActivity at that index.
 */
package com.download.ytb.shorts;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.common.unit.util.EventbusUtils;
import com.download.ytb.home.bean.EventbusEvents;
import com.download.ytb.home.fragment.HomeBaseFragment;
import com.download.ytb.shorts.adapter.ShortsItemAdapter;
import com.download.ytb.shorts.entity.VideoEntity;
import com.download.ytb.shorts.model.ShortsVideoDataManager;
import com.download.ytb.shorts.model.VideoModel;
import com.download.ytbgp.R;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.footer.BallPulseFooter;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShortsFragment extends HomeBaseFragment implements ShortsItemAdapter.OnItemClickListener, VideoModel.OnLoadDataCallback {

    private Context mContext;
    private SmartRefreshLayout mSmartRefreshLayout;
    private RecyclerView mRecyclerView;
    private ShortsItemAdapter mAdapter;

    private VideoModel videoModel;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored here because onCreateView, which runs after onAttach, builds the layout manager
        // and refresh header and footer with it.
        mContext = context;
        // Registration lasts from attach to detach, so an event can arrive while no view exists.
        // onEvent checks the view fields before using them.
        EventbusUtils.register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
        EventbusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventbusEvents.ShortsVideoEvent event) {
        if (null == event)
            return;
        int currentPosition = event.currentPosition;
        // -1 marks an event that carries no position, so nothing is scrolled.
        if (currentPosition == -1)
            return;
        try {
            // The bound check drops positions past the current list: with 10 items, position 12
            // does nothing.
            if (null != mRecyclerView && null != mAdapter
                    && currentPosition < mAdapter.getItemCount())
                mRecyclerView.scrollToPosition(currentPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the list held by ShortsVideoDataManager on every resume. This relies on
        // mAdapter, which is created in onCreateView before the fragment resumes.
        List<VideoEntity> currentDatas = ShortsVideoDataManager.getInstance().getCurrentDatas(true);
        mAdapter.setDataList(currentDatas,false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shorts, container, false);
        mSmartRefreshLayout = rootView.findViewById(R.id.smartRefreshLayout);
        mRecyclerView = rootView.findViewById(R.id.rv);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 2);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mAdapter = new ShortsItemAdapter();
        mAdapter.setListener(this);
        mRecyclerView.setAdapter(mAdapter);

        initSmartRefreshLayout();
        return rootView;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The first page is requested only once the view exists, because the result callbacks post
        // to getView().
        loadData();
    }

    private void initSmartRefreshLayout() {
        mSmartRefreshLayout.setRefreshHeader(new MaterialHeader(mContext));
        mSmartRefreshLayout.setRefreshFooter(new BallPulseFooter(mContext));
        mSmartRefreshLayout.setEnableRefresh(true);
        mSmartRefreshLayout.setEnableLoadMore(true);

        mSmartRefreshLayout.setOnRefreshListener(refreshLayout -> refreshData());
        mSmartRefreshLayout.setOnLoadMoreListener(refreshLayout -> loadData());
    }


    private void loadData() {
        // The model is created lazily by whichever of loadData or refreshData runs first and is
        // then reused. This fragment is its callback target.
        if (videoModel == null)
            videoModel = new VideoModel(this);
        videoModel.loadMore(true);
    }

    private void refreshData() {
        if (videoModel == null)
            videoModel = new VideoModel(this);
        videoModel.refresh(true);
    }

    @Override
    public void onRefresh(List<VideoEntity> datas) {
        Log.d("dev-shorts", "onRefresh: "+datas.size());
        // If the view is already gone, the result is dropped. Otherwise View.post runs the list
        // swap on the main thread.
        View rootView = getView();
        if (rootView != null)
            rootView.post(() -> {
                // Both callbacks hand over the whole feed list, so both replace the adapter's list.
                mAdapter.setDataList(datas,false);
                mSmartRefreshLayout.finishRefresh();
            });
    }

    @Override
    public void onLoadMore(List<VideoEntity> datas) {
        Log.d("dev-shorts", "onLoadMore: "+datas.size());
        View rootView = getView();
        if (rootView != null) {
            rootView.post(() -> {
                mAdapter.setDataList(datas,false);
                mSmartRefreshLayout.finishLoadMore();
            });
        }
    }

    @Override
    public void onShowError() {

    }

    @Override
    public void onShowLoading() {

    }

    @Override
    public void onItemClick(VideoEntity entity, int currentPosition) {
        // Only the tapped position is passed, and the detail screen opens at that index.
        ShortsDetailActivity.actionStart(getActivity(), currentPosition);
    }
}
