package com.download.ytb.myfile.video;

import androidx.recyclerview.widget.DiffUtil;

import com.download.ytb.scan.VideoBean;

import java.util.List;
import java.util.Objects;

/**
 * Diff of two scanned-video lists: the same file by its content Uri, the same contents by the
 * bean's equality (name, size, duration).
 */
public class VideoBeanDiffCallback extends DiffUtil.Callback {
    private final List<VideoBean> oldList;
    private final List<VideoBean> newList;

    public VideoBeanDiffCallback(List<VideoBean> oldList, List<VideoBean> newList) {
        this.oldList = oldList;
        this.newList = newList;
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
        return Objects.equals(oldList.get(oldItemPosition).getContentUri(), newList.get(newItemPosition).getContentUri());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
    }
}
