/*
 * Maps the row layout into nine slots, passes them to the base constructor, and creates one click
 * relay that forwards to this object. Setting the bean or the listener ORs in a dirty bit and
 * requests a rebind. executeBindings then takes and clears the bits under the lock, writes the
 * bean's title into the name text when the bean bit or the initial bit is set, and installs the
 * relay on the root only on the initial pass. Taps reach _internalCallbackOnClick, which calls
 * whichever listener is stored at that moment.
 */
package com.download.ytb.start.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.download.ytbgp.R;

/**
 * Binds one scanned-audio row: the bean's title goes into videoName, and a tap on the row goes to
 * the click listener.
 */
public class RcItemDownloadedAudioBindingImpl extends RcItemDownloadedAudioBinding implements com.download.ytb.start.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 0 and 1 are the root and the tagged name view; plain id'd views follow.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.item_mask, 2);
        sViewsWithIds.put(R.id.select_box, 3);
        sViewsWithIds.put(R.id.video_thumb, 4);
        sViewsWithIds.put(R.id.video_duration, 5);
        sViewsWithIds.put(R.id.video_size, 6);
        sViewsWithIds.put(R.id.video_format, 7);
        sViewsWithIds.put(R.id.download_edit, 8);
    }
    /**
     * Created once in the constructor with source id 1; clicks on it come back to
     * _internalCallbackOnClick.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback10;

    public RcItemDownloadedAudioBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 9 slots: the root, the name view and the seven id'd views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private RcItemDownloadedAudioBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base class order, so the indices jump: bindings[8] is the edit icon
        // and bindings[0], the root itself, becomes downloadRoot.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[8]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.view.View) bindings[2]
            , (android.widget.CheckBox) bindings[3]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[6]
            , (android.widget.ImageView) bindings[4]
            );
        this.downloadRoot.setTag(null);
        this.videoName.setTag(null);
        setRootTag(root);
        // listeners
        mCallback10 = new com.download.ytb.start.generated.callback.OnClickListener(this, 1);
        // Called after the relay exists, because the first executeBindings attaches mCallback10 to
        // the root.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the initial-pass bit; it falls inside both masks in executeBindings, so
                // the next pass binds the title and the root listener.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    // variable ids: 2 = audioBean, 6 = clickListener
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Example: setVariable(2, bean) goes to setAudioBean and returns true, while an id such as
        // 3 sets nothing and returns false.
        if (2 == variableId) {
            setAudioBean((com.download.ytb.scan.AudioBean) variable);
        }
        else if (6 == variableId) {
            setClickListener((android.view.View.OnClickListener) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setAudioBean(@Nullable com.download.ytb.scan.AudioBean AudioBean) {
        this.mAudioBean = AudioBean;
        synchronized(this) {
            // Marks only the bean bit 0x1, so the next pass redoes the title but not the root
            // listener.
            mDirtyFlags |= 0x1L;
        }
        // Property id 2 is the same id setVariable accepts for the bean.
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setClickListener(@Nullable android.view.View.OnClickListener ClickListener) {
        this.mClickListener = ClickListener;
        synchronized(this) {
            // Bit 0x2 falls in no mask in executeBindings; the new listener is read when the row
            // is tapped instead.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(6);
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
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Copied once, so the checks and the read below all use the same bean.
        com.download.ytb.scan.AudioBean audioBean = mAudioBean;
        java.lang.String audioBeanTitle = null;

        // Example: after setAudioBean the flags are 0x1, and 0x1 & 0x5 is nonzero, so the title is
        // read; after only setClickListener, 0x2 & 0x5 is 0 and nothing is read.
        if ((dirtyFlags & 0x5L) != 0) {
                // With a null bean, audioBeanTitle stays null and the name view is handed null.
                if (audioBean != null) {
                    // read audioBean.title
                    audioBeanTitle = audioBean.getTitle();
                }
        }
        if ((dirtyFlags & 0x4L) != 0) {

            // Runs only on the initial or invalidated pass, so the root listener is set once and
            // not on every bean change.
            this.downloadRoot.setOnClickListener(mCallback10);
        }
        if ((dirtyFlags & 0x5L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.videoName, audioBeanTitle);
        }
    }
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        android.view.View.OnClickListener clickListener = mClickListener;
        // With no listener set, a tap on the row is dropped; sourceId is not checked because this
        // binding creates only one relay.
        if (clickListener != null) {
            clickListener.onClick(callbackArg_0);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): audioBean
        flag 1 (0x2L): clickListener
        flag 2 (0x4L): null
    flag mapping end*/
}
