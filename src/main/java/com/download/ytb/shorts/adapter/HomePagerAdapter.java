/*
 * Supplies the pages of the shorts detail pager, one page per entry in TAB_TITLES, with each page
 * titled by its string resource. getItem creates a ShortsDetailFragment lazily, caches it in a
 * field and returns that same instance on later calls. Every page receives the initial video
 * position passed to the constructor.
 */
package com.download.ytb.shorts.adapter;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.syrenor.spn.R;
import com.download.ytb.shorts.ShortsDetailFragment;

public class HomePagerAdapter extends FragmentPagerAdapter {

    private static final int[] TAB_TITLES = new int[]{R.string.tab_random};
    private final Context mContext;


    /**
     * Cached so that getItem returns the same fragment instance each time the pager asks for that
     * page.
     */
    private ShortsDetailFragment mRandomFragment;
    private ShortsDetailFragment mLatestFragment;
    private int mInitPosition;

    public HomePagerAdapter(Context context, FragmentManager fm, int initPosition) {
        // With this behavior only the page on screen reaches the resumed state, while the other
        // pages stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mContext = context;
        mInitPosition = initPosition;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                if (mRandomFragment == null)
                    mRandomFragment = ShortsDetailFragment.newInstance(mContext.getString(TAB_TITLES[position]), mInitPosition);
                fragment = mRandomFragment;
                break;
            default:
                if (mLatestFragment == null)
                    mLatestFragment = ShortsDetailFragment.newInstance(mContext.getString(TAB_TITLES[position]), mInitPosition);
                fragment = mLatestFragment;
                break;
        }

        return fragment;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        // One page per title, so with the single entry in TAB_TITLES only position 0 is requested.
        return TAB_TITLES.length;
    }
}
