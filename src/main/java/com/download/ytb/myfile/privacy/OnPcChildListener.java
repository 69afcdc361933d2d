package com.download.ytb.myfile.privacy;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;

import com.syrenor.dao.gen.DownloadItemData;

/**
 * Callbacks from the vault list rows to its screen: item menu opened, checkbox changed, row tapped.
 */
public interface OnPcChildListener {

    void onItemMenuClick(@NonNull PopupMenu popupMenu, DownloadItemData data, int position);

    void onItemSelectedChange(boolean isSelected, DownloadItemData data);

    void onItemClick(View view, DownloadItemData data, int position);
}
