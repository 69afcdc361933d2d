/*
 * Supplies the four my-file tabs to a pager. getItem maps positions 0, 1 and 2 to the download,
 * video and audio fragments and any other position to the playlist fragment. Each fragment is
 * created lazily on first request and the same instance is reused afterwards. Page titles and the
 * page count both come from TAB_TITLES, so the two always agree.
 */
package com.download.ytb.myfile;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.syrenor.spn.R;
import com.download.ytb.myfile.audio.AudioFragment;
import com.download.ytb.myfile.download.DownloadFragment;
import com.download.ytb.myfile.playlist.PlaylistFragment;
import com.download.ytb.myfile.video.VideoFragment;
import com.download.ytb.utils.ResourceUtils;

/**
 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
class MyFilePagerAdapter extends FragmentPagerAdapter {
    // 我的文件页面 TAB 标题。
    @StringRes
    private static final int[] TAB_TITLES = new int[]{R.string.my_file_tab_name_1, R.string.my_file_tab_name_2,
            R.string.my_file_tab_name_3,  R.string.my_file_tab_name_4};
    private final Context mContext;

    private DownloadFragment downloadFragment;
    private VideoFragment videoFragment;
    private AudioFragment audioFragment;
    private PlaylistFragment playlistFragment;


    public MyFilePagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions are 0-based and getCount keeps them below 4, so the default branch serves
        // position 3. Because each instance is cached in a field, repeated calls for the same
        // position return the same fragment object.
        switch (position) {
            case 0:
                if (downloadFragment == null) {
                    downloadFragment = new DownloadFragment();
                }
                return downloadFragment;
            case 1:
                if (videoFragment == null) {
                    videoFragment = new VideoFragment();
                }
                return videoFragment;
            case 2:
                if (audioFragment == null) {
                    audioFragment = new AudioFragment();
                }
                return audioFragment;
            default:
                if (playlistFragment == null) {
                    playlistFragment = new PlaylistFragment();
                }
                return playlistFragment;
        }
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // TAB_TITLES is indexed directly, so any position outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException. Only positions below getCount are valid here.
        return ResourceUtils.readStrResToStr(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        // The count follows only this array. Adding a tab therefore needs both a new title entry
        // and a matching case in getItem, or the extra position falls into the playlist default.
        return TAB_TITLES.length;
    }
}
