/*
 * Callbacks the fragment attaches to the download card adapter for an item's popup menu, its
 * selection changes and taps on its views.
 */
package com.download.ytb.myfile.download;

import android.view.View;
import android.widget.PopupMenu;

import com.syrenor.dao.gen.DownloadItemData;

public interface OnRcChildChangeListener {

    void onItemMenuClick(PopupMenu popupMenu, DownloadItemData downloadItemData);

    void onItemSelectedChange(boolean checked, DownloadItemData downloadItemData);

    void onViewClick(View view, DownloadItemData downloadItemData);
}
