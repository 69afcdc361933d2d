/*
 * Binds one downloaded-item row to a DownloadItemData entity and a shared click listener. The
 * constructor maps the inflated views, creates three click callbacks and marks everything dirty.
 * setClickListener and setDownloadEntity store the new value, set a dirty bit and schedule a
 * rebind, and executeBindings then applies only what the dirty bits call for. All three clickable
 * views route through _internalCallbackOnClick, which reads mClickListener when the click arrives,
 * so swapping the listener needs no view update. mDirtyFlags is the shared state, and every method
 * that touches it does so inside synchronized(this).
 */
package com.download.ytb.start.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.download.ytbgp.R;

public class RcItemDownloadedBindingImpl extends RcItemDownloadedBinding implements com.download.ytb.start.generated.callback.OnClickListener.Listener {

    /**
     * Null because this layout includes no sub-layouts.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps ids of views with no binding expression to slots 4 to 11 of the bindings array;
        // slots 0 to 3 hold the root and the views that carry expressions or listeners, which
        // mapBindings finds by their layout tags.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.item_mask, 4);
        sViewsWithIds.put(R.id.select_box, 5);
        sViewsWithIds.put(R.id.video_thumb, 6);
        sViewsWithIds.put(R.id.red_det, 7);
        sViewsWithIds.put(R.id.item_format, 8);
        sViewsWithIds.put(R.id.video_duration, 9);
        sViewsWithIds.put(R.id.video_progressbar, 10);
        sViewsWithIds.put(R.id.video_size, 11);
    }
    /**
     * One callback per clickable view, each carrying the source id that _internalCallbackOnClick
     * switches on: executeBindings gives 1 to downloadRoot, 2 to downloadEdit and 3 to
     * downloadAction.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback3;
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;

    public RcItemDownloadedBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The array has 12 slots: 0 is the root, 1 is videoName, 2 is downloadEdit, 3 is
        // downloadAction and 4 to 11 come from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private RcItemDownloadedBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count is 0 because no observable fields are watched, which matches
        // onFieldChange returning false; the cast order must follow the superclass constructor's
        // parameter order or a ClassCastException or a wrong view assignment follows.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[2]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.ImageView) bindings[8]
            , (android.view.View) bindings[4]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.CheckBox) bindings[5]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[1]
            , (android.widget.ProgressBar) bindings[10]
            , (android.widget.TextView) bindings[11]
            , (android.widget.ImageView) bindings[6]
            );
        // Clears the binding tags mapBindings used to find these four views, now that they are
        // held in fields.
        this.downloadAction.setTag(null);
        this.downloadEdit.setTag(null);
        this.downloadRoot.setTag(null);
        this.videoName.setTag(null);
        // Links the binding to the root view so it can be looked up again from that view.
        setRootTag(root);
        // listeners
        mCallback3 = new com.download.ytb.start.generated.callback.OnClickListener(this, 3);
        mCallback1 = new com.download.ytb.start.generated.callback.OnClickListener(this, 1);
        mCallback2 = new com.download.ytb.start.generated.callback.OnClickListener(this, 2);
        // Has to come after the callbacks are created, since the first executeBindings attaches
        // them.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs: bit 0x4 alone already passes both the title check and
                // the listener check in executeBindings, so the other bits would add nothing.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The all-ones starting value also reads as pending; this stays true until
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
        // Id 6 is clickListener and 5 is downloadEntity; any other id returns false so the caller
        // knows the variable is not part of this layout, and a value of the wrong type throws
        // ClassCastException.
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
            // Bit 0x1 causes no view update in executeBindings, because the callbacks fetch the
            // listener at click time.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }
    @Override
    public void setDownloadEntity(@Nullable com.syrenor.dao.gen.DownloadItemData DownloadEntity) {
        this.mDownloadEntity = DownloadEntity;
        synchronized(this) {
            // Bit 0x2 marks the title text for refresh.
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
            // Snapshot and clear under the lock, so a setter that runs during binding sets fresh
            // bits and schedules its own rebind instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.view.View.OnClickListener clickListener = mClickListener;
        com.syrenor.dao.gen.DownloadItemData downloadEntity = mDownloadEntity;
        java.lang.String downloadEntityTitle = null;

        // Mask 0x6 means the entity changed or everything was invalidated; for example, after only
        // setClickListener the flags are 0x1, 0x1 & 0x6 is 0, and the title is not reread. A null
        // entity leaves the title null, which clears videoName.
        if ((dirtyFlags & 0x6L) != 0) {



                if (downloadEntity != null) {
                    // read downloadEntity.title
                    downloadEntityTitle = downloadEntity.getTitle();
                }
        }
        // Listeners are attached only on a full invalidation such as the one from the constructor;
        // they need no reattaching because they forward to whatever mClickListener holds.
        if ((dirtyFlags & 0x4L) != 0) {

            this.downloadAction.setOnClickListener(mCallback3);
            this.downloadEdit.setOnClickListener(mCallback2);
            this.downloadRoot.setOnClickListener(mCallback1);
        }
        if ((dirtyFlags & 0x6L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.videoName, downloadEntityTitle);
        }
    }
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // clickListener != null
        boolean clickListenerJavaLangObjectNull = false;
        // clickListener
        android.view.View.OnClickListener clickListener = mClickListener;



        // Each case forwards to the same listener with the clicked view, so the listener has to
        // tell the three views apart by that argument; a null listener drops the click and an
        // unknown id does nothing.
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
