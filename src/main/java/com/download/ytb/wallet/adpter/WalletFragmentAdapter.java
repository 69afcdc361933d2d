/*
 * Feeds a ViewPager two fragment types and takes the page titles from the given list. With
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed.
 */
package com.download.ytb.wallet.adpter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.download.ytb.wallet.MyCoinFragment;
import com.download.ytb.wallet.MyMoneyragment;

import java.util.List;

/** The wallet's two pages: coins (0) and cash (1), titled by the list. */
public class WalletFragmentAdapter extends FragmentPagerAdapter {
    private final List<String> titles;

    public WalletFragmentAdapter(FragmentManager fm, List<String> titles) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 gets MyCoinFragment; any other position gets MyMoneyragment, so a title list
        // longer than two gives extra pages of that kind.
        return position == 0 ? new MyCoinFragment() : new MyMoneyragment();
    }

    @Override
    public int getCount() {
        // The title list decides how many pages exist.
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
