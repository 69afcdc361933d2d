package com.download.ytb.myfile.audio;

import androidx.recyclerview.widget.DiffUtil;

import com.download.ytb.scan.AudioBean;

import java.util.List;
import java.util.Objects;

/**
 * Diff of two scanned-audio lists: the same file by its content Uri, the same contents by the
 * bean's equality (title, size, duration).
 */
public class AudioBeanDiffCallback extends DiffUtil.Callback {
    private final List<AudioBean> oldList;
    private final List<AudioBean> newList;

    public AudioBeanDiffCallback(List<AudioBean> oldList, List<AudioBean> newList) {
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
