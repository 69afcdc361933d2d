/*
 * Binds one downloaded-video row to a VideoBean, showing its display name, and forwards clicks on
 * three views to one shared listener. The setters store a value, set a dirty bit and request a
 * rebind; executeBindings consumes the bits and updates only the affected views.
 * _internalCallbackOnClick reads mClickListener when a click arrives, so a listener change alone
 * updates no view. mDirtyFlags is the shared state, and each method that touches it does so inside
 * synchronized(this).
 */
package com.download.ytb.start.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.download.ytbgp.R;

public class RcItemDownloadedVideoBindingImpl extends RcItemDownloadedVideoBinding implements com.download.ytb.start.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Maps ids of views with no binding expression to slots 4 to 10; slots 0 to 3 are the root
        // and the tagged views that get text or listeners.
        sViewsWithIds.put(R.id.item_mask, 4);
        sViewsWithIds.put(R.id.select_box, 5);
        sViewsWithIds.put(R.id.video_thumb, 6);
        sViewsWithIds.put(R.id.red_det, 7);
        sViewsWithIds.put(R.id.video_duration, 8);
        sViewsWithIds.put(R.id.video_progressbar, 9);
        sViewsWithIds.put(R.id.video_size, 10);
    }
    /**
     * Source ids as executeBindings assigns them: mCallback4 has id 1 on downloadRoot, mCallback5
     * has id 2 on downloadEdit and mCallback6 has id 3 on downloadAction.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback5;
    @Nullable
    private final android.view.View.OnClickListener mCallback6;
    @Nullable
    private final android.view.View.OnClickListener mCallback4;

    public RcItemDownloadedVideoBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 11 slots: 0 is the root, 1 is videoName, 2 is downloadEdit, 3 is downloadAction and 4 to
        // 10 come from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private RcItemDownloadedVideoBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Cast order must follow the superclass constructor's parameter order; this layout has no
        // itemFormat view, so every later index sits one lower than in the downloaded-item row.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[2]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.view.View) bindings[4]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.CheckBox) bindings[5]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[1]
            , (android.widget.ProgressBar) bindings[9]
            , (android.widget.TextView) bindings[10]
            , (android.widget.ImageView) bindings[6]
            );
        // Clears the binding tags mapBindings used to find these four views.
        this.downloadAction.setTag(null);
        this.downloadEdit.setTag(null);
        this.downloadRoot.setTag(null);
        this.videoName.setTag(null);
        setRootTag(root);
        // listeners
        mCallback5 = new com.download.ytb.start.generated.callback.OnClickListener(this, 2);
        mCallback6 = new com.download.ytb.start.generated.callback.OnClickListener(this, 3);
        mCallback4 = new com.download.ytb.start.generated.callback.OnClickListener(this, 1);
        // Runs after the callbacks exist because the first binding pass attaches them.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x4 alone passes both checks in executeBindings, so assigning it replaces
                // any narrower bits without losing work.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from construction until executeBindings clears the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    // variable ids: 1 = videoBean, 6 = clickListener
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 1 is videoBean and 6 is clickListener; other ids return false, and a value of the
        // wrong type throws ClassCastException.
        if (1 == variableId) {
            setVideoBean((com.download.ytb.scan.VideoBean) variable);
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
    public void setVideoBean(@Nullable com.download.ytb.scan.VideoBean VideoBean) {
        this.mVideoBean = VideoBean;
        synchronized(this) {
            // Bit 0x1 means videoBean here, the reverse of the downloaded-item row, where it means
            // clickListener.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public void setClickListener(@Nullable android.view.View.OnClickListener ClickListener) {
        this.mClickListener = ClickListener;
        synchronized(this) {
            // Bit 0x2 lies outside both masks in executeBindings, so a listener change alone
            // redraws nothing; the callbacks pick up the new listener when clicked.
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
            // Snapshot and clear under the lock, so bits set during binding trigger a later pass
            // instead of being dropped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.download.ytb.scan.VideoBean videoBean = mVideoBean;
        android.view.View.OnClickListener clickListener = mClickListener;
        java.lang.String videoBeanDisplayName = null;

        // Mask 0x5 means the bean changed or a full invalidation; for example, flags 0x2 from
        // setClickListener give 0x2 & 0x5 = 0, so the name is not reread. A null bean leaves the
        // name null and clears videoName.
        if ((dirtyFlags & 0x5L) != 0) {



                if (videoBean != null) {
                    // read videoBean.displayName
                    videoBeanDisplayName = videoBean.getDisplayName();
                }
        }
        // Listeners are attached only on full invalidation; they keep working across listener
        // changes because they forward to mClickListener.
        if ((dirtyFlags & 0x4L) != 0) {

            this.downloadAction.setOnClickListener(mCallback6);
            this.downloadEdit.setOnClickListener(mCallback5);
            this.downloadRoot.setOnClickListener(mCallback4);
        }
        if ((dirtyFlags & 0x5L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.videoName, videoBeanDisplayName);
        }
    }
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // clickListener
        android.view.View.OnClickListener clickListener = mClickListener;
        // clickListener != null
        boolean clickListenerJavaLangObjectNull = false;



        // All three ids forward the clicked view to the same listener, which must tell the views
        // apart by that argument; with a null listener, or an id other than 1 to 3, nothing
        // happens.
        switch(sourceId) {
            case 2: {
                // clickListener != null
                clickListenerJavaLangObjectNull = (clickListener) != (null);
                if (clickListenerJavaLangObjectNull) {


                    clickListener.onClick(callbackArg_0);
                }
                break;
            }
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
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): videoBean
        flag 1 (0x2L): clickListener
        flag 2 (0x4L): null
    flag mapping end*/
}
