/*
 * Supplies the two pages of the hot-search pager. Page 0 is a SearchHotFragment built with type 1,
 * and page 1 one built with type 2; both receive the same search listener. instantiateItem assigns
 * this adapter's listener to whatever fragment the base class returns, so that fragment carries
 * the listener whether or not it was just created through getItem.
 */
package com.download.ytb.search.adpter;

import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.download.ytb.home.adapter.MaterialBaseTabAdapter;
import com.download.ytb.search.SearchHotFragment;
import com.download.ytb.search.SearchKeywordFragment;

import java.util.List;

public class HotViewAdapter extends MaterialBaseTabAdapter {
    public SearchKeywordFragment.OnSearchClickListener mOnSearchClickListener;
    public HotViewAdapter(FragmentManager fm, List<String> userInfoList,
                          SearchKeywordFragment.OnSearchClickListener listener) {
        super(fm, userInfoList);
        mOnSearchClickListener=listener;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 or 1 yields null.
        if(position == 0){
            return new SearchHotFragment(1,mOnSearchClickListener);
        } else if(position == 1){
            return new SearchHotFragment(2,mOnSearchClickListener);
        } else {
            return null;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cast requires every page the base class returns to be a SearchHotFragment.
        SearchHotFragment fragment = (SearchHotFragment) super.instantiateItem(container, position);
        fragment.mOnSearchClickListener = mOnSearchClickListener;
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    /**
     * Because the body is empty, the superclass's state restoration never runs.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }
}
