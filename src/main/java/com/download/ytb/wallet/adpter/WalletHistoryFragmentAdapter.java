package com.download.ytb.wallet.adpter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.download.ytb.wallet.WalletHistoryFragment;

import java.util.List;

/** The history pages, one WalletHistoryFragment a title; the page index is its type. */
public class WalletHistoryFragmentAdapter extends FragmentPagerAdapter {
    private final List<String> titles;

    public WalletHistoryFragmentAdapter(FragmentManager fm, List<String> titles) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return new WalletHistoryFragment(position);
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
