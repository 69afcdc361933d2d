/*
 * Supplies the home pager's fragments by asking the parent HomeFragment for its shorts fragment,
 * and hands each instantiated page the floating button through setGoTopView. setParentFragment has
 * to run before the pager asks for pages, because getItem and instantiateItem both use the values
 * it stores.
 */
package com.download.ytb.home.adapter;

import android.os.Parcelable;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.common.unit.Tools;
import com.download.ytb.home.fragment.HomeBaseFragment;
import com.download.ytb.home.fragment.HomeFragment;
import com.download.ytb.shorts.ShortsFragment;

import java.util.List;

public class ChannelTabAdapter extends MaterialBaseTabAdapter {
    private HomeFragment parentFragment;
    private RelativeLayout floatingActionButton;
    /**
     * Fixed at construction. When Tools.isGoogleVersion() is true and this is false, getItem
     * returns the parent's shorts fragment for every position, whatever the tab count.
     */
    private final boolean hGOOGLE_SHOW_MAIN_YTB_VIDEO;

    public ChannelTabAdapter(FragmentManager fm, List<String> mTabTitles, boolean hGOOGLE_SHOW_MAIN_YTB_VIDEO) {
        super(fm, mTabTitles);
        this.hGOOGLE_SHOW_MAIN_YTB_VIDEO = hGOOGLE_SHOW_MAIN_YTB_VIDEO;
    }


    public void setParentFragment(HomeFragment parentFragment, RelativeLayout floatingActionButton) {
        this.parentFragment = parentFragment;
        this.floatingActionButton = floatingActionButton;
    }
    @Override
    public Fragment getItem(int position) {
        if(Tools.isGoogleVersion()&&!hGOOGLE_SHOW_MAIN_YTB_VIDEO){
            return parentFragment.showShorts();
        }
        ShortsFragment fragment = null;
        // With 5 or 4 tabs, only position 0 gets a fragment here. Other positions, and counts other
        // than 1, 4 or 5, fall back to a new shorts fragment of their own.
        if(this.getCount() == 5){
            if(position==0){
                fragment = parentFragment.showShorts();
            }
        }

        if(this.getCount() ==4){
            if(position==0){
                fragment = parentFragment.showShorts();
            }
        }else if(this.getCount() ==1){
               fragment = parentFragment.showShorts();
        }
        return fragment != null ? fragment : new ShortsFragment();
    }

    @Override
    public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
        // The saved state is only logged and super is not called, so fragment states saved by
        // FragmentStatePagerAdapter are not restored here.
        Log.d("mtest", "SubtitleStickerContainerTabAdapter restoreState");
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Every fragment that getItem returns has to be a HomeBaseFragment, or this cast throws
        // ClassCastException.
        HomeBaseFragment fragment = (HomeBaseFragment) super.instantiateItem(container, position);
        fragment.setGoTopView(floatingActionButton);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
    }
}
