/*
 * Shows a two-column staggered grid of hot entries for the search page. Type 1 loads hot queries
 * from SearchHotManager and any other type loads hot URLs; the list goes straight into HotAdapter,
 * which also receives the click listener passed at construction.
 */
package com.download.ytb.search;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.syrenor.base.util.DensityUtil;
import com.download.ytb.search.adpter.HotAdapter;
import com.download.ytb.search.bean.HotBean;
import com.download.ytb.search.manager.SearchHotManager;
import com.download.ytbgp.R;

import java.util.ArrayList;
import java.util.List;

//搜索热词
public class SearchHotFragment extends Fragment {

    private int mType; //1:热词 其他:热门网站

    public SearchKeywordFragment.OnSearchClickListener mOnSearchClickListener;

    public SearchHotFragment() {
    }

    /**
     * Puts the type in the arguments as well as the field, so onCreateView can read it back from
     * the arguments even on an instance made with the empty constructor.
     */
    public SearchHotFragment(int mType, SearchKeywordFragment.OnSearchClickListener mOnSearchClickListener) {
        this.mType = mType;
        this.mOnSearchClickListener = mOnSearchClickListener;
        Bundle args = new Bundle();
        args.putInt("type", mType);
        setArguments(args);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private RecyclerView mList;
    private HotAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments win over the field. Without arguments, mType keeps its field value, which is 0
        // after the empty constructor and so selects hot websites.
        if (getArguments() != null) mType = getArguments().getInt("type");
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        View view = mInflater.inflate(R.layout.hot_search_layout, container, false);

        mList = view.findViewById(R.id.list1);
        // The 4dp spacing is converted to pixels once here and applied by SpacesItemDecoration to
        // every cell.
        mList.addItemDecoration(new SpacesItemDecoration(DensityUtil.dip2px(getContext(), 4)));
        StaggeredGridLayoutManager mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mList.setLayoutManager(mLayoutManager);

        adapter = new HotAdapter(getContext(), mType, mOnSearchClickListener);
        mList.setAdapter(adapter);

        initData();

        return view;
    }

    private void initData() {
        List<HotBean> dataList = new ArrayList<>();
        // Only the value 1 picks hot queries; 0, 2 or any other value falls through to hot URLs.
        if (mType == 1) {
            dataList = SearchHotManager.getInstance().getHotQuery();
        } else {
            dataList = SearchHotManager.getInstance().getHotUrl();
        }

        adapter.setData(dataList);
    }

    /**
     * Gives each cell space px on the left and right and twice that below, with nothing on top.
     * With 4dp this means 8dp between neighbouring columns and 8dp under each row.
     */
    class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space * 2;

        }
    }

}
