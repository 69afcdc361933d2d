package com.download.ytb.myfile.download.viewmodel;

import androidx.recyclerview.widget.DiffUtil;

import com.syrenor.dao.gen.DownloadItemData;

import java.util.List;
import java.util.Map;

/**
 * Diff of two download lists. The rows are the database's own objects, changed in place, so the
 * old contents are read from the status cache the adapter kept at its last update (record id →
 * progress + title hash), not from the old objects.
 */
public class DownloadDiffCallback extends DiffUtil.Callback {
    private final Map<Long, Integer> cacheStatus;
    private final List<DownloadItemData> oldList;
    private final List<DownloadItemData> newList;
    private final String tag;

    public DownloadDiffCallback(Map<Long, Integer> cacheStatus, List<DownloadItemData> oldList,
                                List<DownloadItemData> newList, String tag) {
        this.cacheStatus = cacheStatus;
        this.oldList = oldList;
        this.newList = newList;
        this.tag = tag;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Long oldId = oldList.get(oldItemPosition).getId();
        return oldId != null && oldId.equals(newList.get(newItemPosition).getId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        DownloadItemData item = newList.get(newItemPosition);
        Integer old = cacheStatus.get(oldList.get(oldItemPosition).getId());
        return old != null && old == item.getProgress() + item.getTitle().hashCode();
    }
}
