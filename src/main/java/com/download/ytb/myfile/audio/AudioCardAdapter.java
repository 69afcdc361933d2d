/*
 * A RecyclerView adapter that renders each AudioBean through a data-binding row. In edit mode,
 * tapping a row toggles its checkbox, and the checkbox adds the row's DownloadItemData to
 * selectedList or removes it. Row taps outside edit mode, checkbox changes and the throttled more
 * button are all forwarded to the OnRcChildChangeListener. The list changes either through
 * updateItems, which diffs the old and new lists, or through single-item set and remove calls.
 */
package com.download.ytb.myfile.audio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.base.util.FormatUtils;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.videoplayer.utils.TimeUtils;
import com.common.unit.FlurryUtil;
import com.download.ytb.myfile.MyFileUtils;
import com.download.ytb.myfile.download.OnRcChildChangeListener;
import com.download.ytb.scan.AudioBean;
import com.download.ytb.start.databinding.RcItemDownloadedAudioBinding;
import com.download.ytbgp.R;
import com.jakewharton.rxbinding4.view.RxView;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public class AudioCardAdapter extends RecyclerView.Adapter<AudioCardAdapter.ViewHolder> {
    /**
     * Every bind and click reads this flag. Change it only through updateEditMode so the rows are
     * redrawn.
     */
    private boolean isEditMode;
    /**
     * updateItems copies new contents into this list instead of replacing the reference, so a list
     * obtained from getAudioBeanList keeps showing the adapter's current items.
     */
    private List<AudioBean> mAudioBeanList = new ArrayList<>();
    // -------- 编辑状态 ------------
    private List<DownloadItemData> selectedList = new ArrayList<>();
    private Context mContext;
    private LayoutInflater layoutInflater;
    private OnRcChildChangeListener onChildChangeListener;

    public AudioCardAdapter(Context context){
        mContext = context;
    }

    public void setOnChildChangeListener(OnRcChildChangeListener childChangeListener) {
        this.onChildChangeListener = childChangeListener;
    }

    /**
     * The caller's list becomes the selection itself, so later checks and unchecks change that
     * same list. Every row is then rebound so the checkboxes match it.
     */
    public void setSelectedListAndUpdate(List<DownloadItemData> selectedList) {
        this.selectedList = selectedList;
        this.notifyDataSetChanged();
    }

    public List<AudioBean> getAudioBeanList(){
        return mAudioBeanList;
    }

    /**
     * The index must be valid. Only the removed row is notified, so the remaining rows are not
     * rebound at this point.
     */
    public void deleteItem(int position){
        mAudioBeanList.remove(position);
        notifyItemRemoved(position);
    }

    public void updateItems(List<AudioBean> newAudioBeanList){
        // The diff is computed against the current contents before they are cleared. Computing it
        // after the clear would compare against an empty list and report every row as inserted.
        AudioBeanDiffCallback audioBeanDiffCallback = new AudioBeanDiffCallback(mAudioBeanList,newAudioBeanList);
        DiffUtil.DiffResult diffResult=DiffUtil.calculateDiff(audioBeanDiffCallback);
        mAudioBeanList.clear();
        mAudioBeanList.addAll(newAudioBeanList);
        diffResult.dispatchUpdatesTo(this);
    }

    public void updateItem(int position, AudioBean audioBean) {
        // An out-of-range position is ignored: position 5 on a 5-item list does nothing.
        if (mAudioBeanList.size() > position) {
            mAudioBeanList.set(position, audioBean);
            notifyItemChanged(position);
        }
    }

    /**
     * 刷新子项状态
     * @param isEditMode true==编辑模式
     */
    public void updateEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
        // Leaving edit mode empties the selection, so the next edit session starts with nothing
        // selected. notifyDataSetChanged rebinds every row to show or hide the checkboxes.
        if (!isEditMode)
            selectedList.clear();
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return mAudioBeanList != null ? mAudioBeanList.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflater is created once, from the first parent's context, and reused for all later
        // rows.
        if (layoutInflater == null){
            layoutInflater = LayoutInflater.from(parent.getContext());
        }
        RcItemDownloadedAudioBinding binding =
                DataBindingUtil.inflate(layoutInflater,R.layout.rc_item_downloaded_audio,parent,false);
        return new ViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull AudioCardAdapter.ViewHolder holder, int position) {
        holder.bind(mAudioBeanList.get(position));
    }

    /**
     * Hides the menu entries this list does not offer. Rename and delete are also hidden when
     * isHWPreloadMusic matches the file's path. The caller receives the menu that was shown.
     */
    private PopupMenu initPopupMenu(View view,AudioBean audioBean) {
        PopupMenu popupMenu = new PopupMenu(view.getContext(),view);
        popupMenu.getMenuInflater().inflate(R.menu.download_item_edit_menu,popupMenu.getMenu());
        popupMenu.show();
        popupMenu.getMenu().findItem(R.id.add_to_private).setVisible(false);
        popupMenu.getMenu().findItem(R.id.add_to_play_list).setVisible(false);
        popupMenu.getMenu().findItem(R.id.convert_to_audio).setVisible(false);
        popupMenu.getMenu().findItem(R.id.rename).setVisible(!MyFileUtils.isHWPreloadMusic(audioBean.getFileAbsName()));
        popupMenu.getMenu().findItem(R.id.delete_file).setVisible(!MyFileUtils.isHWPreloadMusic(audioBean.getFileAbsName()));
        popupMenu.getMenu().findItem(R.id.go_to_website).setVisible(false);
        popupMenu.getMenu().findItem(R.id.remove_file).setVisible(false);
        return popupMenu;
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        RcItemDownloadedAudioBinding binding;

        // -------编辑状态 ---------------
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A fresh DownloadItemData is converted on every change. contains and remove
                // therefore find an earlier entry only when equals matches it, and the contains
                // check stops duplicate entries.
                DownloadItemData downloadItemData = binding.getAudioBean().convertToDownloadItemData();
                if (isChecked) {
                    binding.itemMask.setVisibility(View.VISIBLE);
                    if (!selectedList.contains(downloadItemData)) {
                        selectedList.add(downloadItemData);
                    }
                } else {
                    binding.itemMask.setVisibility(View.GONE);
                    if (selectedList.contains(downloadItemData)) {
                        selectedList.remove(downloadItemData);
                    }
                }
                // The listener is told after the local selection and the mask are updated, for
                // both checks and unchecks.
                if (onChildChangeListener != null) {
                    onChildChangeListener.onItemSelectedChange(isChecked, downloadItemData);
                }
            }
        };
        // -------编辑状态 ---------------

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.getAudioBean().convertToDownloadItemData();
                if (v.getId() == R.id.download_root) {
                    // In edit mode a row tap only flips the checkbox. That fires
                    // checkedChangeListener, so all selection handling stays in one place.
                    if (isEditMode) {
                        binding.selectBox.setChecked(!binding.selectBox.isChecked());
                    } else {
                        if (onChildChangeListener != null) {
                            onChildChangeListener.onViewClick(v, binding.getAudioBean().convertToDownloadItemData());
                        }
                    }
                }
            }
        };

        public ViewHolder(RcItemDownloadedAudioBinding addBinding){
            super(addBinding.getRoot());
            binding = addBinding;
        }

        void bind(AudioBean audioBean){
            // The bean records the row's current layout position at bind time.
            audioBean.setLayoutPosition(getLayoutPosition());
            // The bean must be set before setChecked below. The check listener is detached while
            // the bound state is applied, so only user changes report a selection.
            binding.setAudioBean(audioBean);
            binding.setClickListener(clickListener);
            binding.executePendingBindings();
            clickEditMore();
            bindTextDuration(binding.videoDuration,audioBean.getDuration());
            bindTextSize(binding.videoSize,audioBean);
            bindTextFormat(binding.videoFormat, audioBean);

            // 编辑
            binding.downloadEdit.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
            binding.selectBox.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
            binding.selectBox.setOnCheckedChangeListener(null);
            // The checked state comes from selectedList. A recycled row whose new item is not
            // selected therefore shows unchecked.
            binding.selectBox.setChecked(selectedList.contains(audioBean.convertToDownloadItemData()));
            binding.selectBox.setOnCheckedChangeListener(checkedChangeListener);
            // The mask shows only when edit mode is on and the item is in selectedList.
            binding.itemMask.setVisibility(isEditMode && selectedList.contains(audioBean.convertToDownloadItemData()) ? View.VISIBLE : View.GONE);
        }

        private void clickEditMore() {
            // throttleFirst lets the first click through and drops further clicks for 300 ms, so a
            // quick double tap opens only one menu.
            RxView.clicks(binding.downloadEdit).throttleFirst(300, TimeUnit.MILLISECONDS).subscribe(new Consumer<Unit>() {
                @Override
                public void accept(Unit unit) throws Throwable {
                    PopupMenu popupMenu = initPopupMenu(binding.downloadEdit,binding.getAudioBean());
                    Map<String, String> map = new HashMap<>();
                    map.put("type", "music");
                    map.put("from", "music");
                    FlurryUtil.logEvent("dl_FileList_more_click", map);
                    if (onChildChangeListener != null){
                        DownloadItemData itemData = binding.getAudioBean().convertToDownloadItemData();
                        // The item carries the current layout position so the listener knows which
                        // row's menu was used. sortByLayoutPos orders items by this same field.
                        itemData.setChildPosition(getLayoutPosition());
                        onChildChangeListener.onItemMenuClick(popupMenu, itemData);
                    }
                }
            });
        }

        private void bindTextDuration(TextView textView,int duration){
            // A zero or negative duration hides the field. A positive duration makes it visible
            // again if it was gone and shows it formatted by TimeUtils.
            if (duration > 0) {
                if (textView.getVisibility() == View.GONE) {
                    textView.setVisibility(View.VISIBLE);
                }
                textView.setText(TimeUtils.transforSecond(duration));
            }else {
                textView.setVisibility(View.GONE);
            }
        }

        private void bindTextSize(TextView textView,AudioBean audioBean){
            // When the bean or its size is null, the text view is left as it was.
            if (audioBean != null && audioBean.getSize() != null) {
                textView.setText(FormatUtils.getSimpleSizeText(audioBean.getSize()));
            }
        }

        private void bindTextFormat(TextView textView, AudioBean audioBean) {
            // The format is taken from the title through getFileFormat, so "song.mp3" shows "mp3"
            // and a title with no dot shows the whole title.
            textView.setText(MyFileUtils.getFileFormat(audioBean.getTitle()));
        }
    }
}
