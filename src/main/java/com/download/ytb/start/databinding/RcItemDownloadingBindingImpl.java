/*
 * Binds one in-progress download row to a DownloadItemData entity, showing its title and speed,
 * and forwards clicks on three views to one shared listener. Setters store a value, set a dirty
 * bit and request a rebind; executeBindings snapshots and clears the bits, then updates only the
 * text views or listeners the bits call for. _internalCallbackOnClick reads mClickListener at
 * click time, so a listener change alone needs no view update. mDirtyFlags is the shared state,
 * and each method that touches it does so inside synchronized(this).
 */
package com.download.ytb.start.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.download.ytbgp.R;

public class RcItemDownloadingBindingImpl extends RcItemDownloadingBinding implements com.download.ytb.start.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Maps ids of views with no binding expression to slots 5 to 15, including the four
        // progress bars, their container and the progress text, none of which executeBindings
        // updates.
        sViewsWithIds.put(R.id.item_mask, 5);
        sViewsWithIds.put(R.id.select_box, 6);
        sViewsWithIds.put(R.id.video_thumb, 7);
        sViewsWithIds.put(R.id.item_format, 8);
        sViewsWithIds.put(R.id.video_duration, 9);
        sViewsWithIds.put(R.id.video_progressbar, 10);
        sViewsWithIds.put(R.id.video_progress_1, 11);
        sViewsWithIds.put(R.id.video_progress_2, 12);
        sViewsWithIds.put(R.id.video_progress_3, 13);
        sViewsWithIds.put(R.id.video_progress_4, 14);
        sViewsWithIds.put(R.id.video_download_progress, 15);
    }
    /**
     * Source ids as executeBindings assigns them: mCallback7 has id 1 on downloadRoot, mCallback8
     * has id 2 on downloadEdit and mCallback9 has id 3 on downloadAction.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback9;
    @Nullable
    private final android.view.View.OnClickListener mCallback7;
    @Nullable
    private final android.view.View.OnClickListener mCallback8;

    public RcItemDownloadingBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 16 slots: 0 is the root, 1 is videoName, 2 is videoDownloadSpeed, 3 is downloadEdit, 4
        // is downloadAction and 5 to 15 come from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 16, sIncludes, sViewsWithIds));
    }
    private RcItemDownloadingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Cast order must follow the superclass constructor's parameter order; a mismatch throws
        // ClassCastException or puts a view in the wrong field.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.ImageView) bindings[8]
            , (android.view.View) bindings[5]
            , (android.widget.CheckBox) bindings[6]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[1]
            , (android.widget.ProgressBar) bindings[11]
            , (android.widget.ProgressBar) bindings[12]
            , (android.widget.ProgressBar) bindings[13]
            , (android.widget.ProgressBar) bindings[14]
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.ImageView) bindings[7]
            );
        // Clears the binding tags on the five tagged views, including the speed text, now that
        // they are held in fields.
        this.downloadAction.setTag(null);
        this.downloadEdit.setTag(null);
        this.downloadRoot.setTag(null);
        this.videoDownloadSpeed.setTag(null);
        this.videoName.setTag(null);
        setRootTag(root);
        // listeners
        mCallback9 = new com.download.ytb.start.generated.callback.OnClickListener(this, 3);
        mCallback7 = new com.download.ytb.start.generated.callback.OnClickListener(this, 1);
        mCallback8 = new com.download.ytb.start.generated.callback.OnClickListener(this, 2);
        // Runs after the callbacks exist because the first executeBindings attaches them.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x4 alone passes both masks in executeBindings, so assigning it covers both
                // texts and the listener attachment.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Starts true because of the all-ones initial value and stays true until
            // executeBindings clears the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    // variable ids: 6 = clickListener, 5 = downloadEntity
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 6 is clickListener and 5 is downloadEntity, the same ids as the downloaded-item row;
        // other ids return false, and a wrong type throws ClassCastException.
        if (6 == variableId) {
            setClickListener((android.view.View.OnClickListener) variable);
        }
        else if (5 == variableId) {
            setDownloadEntity((com.syrenor.dao.gen.DownloadItemData) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setClickListener(@Nullable android.view.View.OnClickListener ClickListener) {
        this.mClickListener = ClickListener;
        synchronized(this) {
            // Bit 0x1 lies outside both masks in executeBindings, so only the stored listener
            // changes and the callbacks use it on the next click.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }
    @Override
    public void setDownloadEntity(@Nullable com.syrenor.dao.gen.DownloadItemData DownloadEntity) {
        this.mDownloadEntity = DownloadEntity;
        synchronized(this) {
            // Bit 0x2 makes the next pass reread both speed and title.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and clear under the lock, so a setter that runs during binding leaves fresh
            // bits and schedules its own pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.view.View.OnClickListener clickListener = mClickListener;
        com.syrenor.dao.gen.DownloadItemData downloadEntity = mDownloadEntity;
        java.lang.String downloadEntitySpeed = null;
        java.lang.String downloadEntityTitle = null;

        // Mask 0x6 means the entity changed or a full invalidation; for example, flags 0x2 give
        // 0x2 & 0x6 = 2, so both values are reread. With a null entity both stay null, which
        // clears videoDownloadSpeed and videoName.
        if ((dirtyFlags & 0x6L) != 0) {



                if (downloadEntity != null) {
                    // read downloadEntity.speed
                    downloadEntitySpeed = downloadEntity.getSpeed();
                    // read downloadEntity.title
                    downloadEntityTitle = downloadEntity.getTitle();
                }
        }
        // Listeners are attached only on full invalidation, such as the constructor's; they need
        // no reattaching because they forward to mClickListener.
        if ((dirtyFlags & 0x4L) != 0) {

            this.downloadAction.setOnClickListener(mCallback9);
            this.downloadEdit.setOnClickListener(mCallback8);
            this.downloadRoot.setOnClickListener(mCallback7);
        }
        if ((dirtyFlags & 0x6L) != 0) {

            // Speed is shown as the entity's string as is, with no formatting here, and only when
            // the entity changed or everything was invalidated.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.videoDownloadSpeed, downloadEntitySpeed);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.videoName, downloadEntityTitle);
        }
    }
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // clickListener
        android.view.View.OnClickListener clickListener = mClickListener;
        // clickListener != null
        boolean clickListenerJavaLangObjectNull = false;



        // Each id forwards the clicked view to the same listener, which must tell downloadRoot,
        // downloadEdit and downloadAction apart by that argument; a null listener or an id other
        // than 1 to 3 does nothing.
        switch(sourceId) {
            case 3: {
                // clickListener != null
                clickListenerJavaLangObjectNull = (clickListener) != (null);
                if (clickListenerJavaLangObjectNull) {


                    clickListener.onClick(callbackArg_0);
                }
                break;
            }
            case 1: {
                // clickListener != null
                clickListenerJavaLangObjectNull = (clickListener) != (null);
                if (clickListenerJavaLangObjectNull) {


                    clickListener.onClick(callbackArg_0);
                }
                break;
            }
            case 2: {
                // clickListener != null
                clickListenerJavaLangObjectNull = (clickListener) != (null);
                if (clickListenerJavaLangObjectNull) {


                    clickListener.onClick(callbackArg_0);
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): clickListener
        flag 1 (0x2L): downloadEntity
        flag 2 (0x4L): null
    flag mapping end*/
}
