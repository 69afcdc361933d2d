/*
 * Base pager adapter whose page count and page titles both come from one title list; subclasses
 * supply only getItem.
 */
package com.download.ytb.home.adapter;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public abstract class MaterialBaseTabAdapter extends FragmentStatePagerAdapter {

	private List<String> mTabTitles;

	public MaterialBaseTabAdapter(FragmentManager fm,
			List<String> mTabTitles) {
		super(fm);
		this.mTabTitles = mTabTitles;
	}

	@Override
	public int getCount() {
		// A null list means there are no pages.
		return mTabTitles == null ? 0 : mTabTitles.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// A null list or a position past the end gives an empty title instead of an exception.
		if (mTabTitles == null || position>= mTabTitles.size()) {
			return "";
		}
		return mTabTitles.get(position);
	}
	
}
