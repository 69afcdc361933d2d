/*
 * Declares the nine views of a downloaded-audio row as final fields, plus two bindable values: the
 * AudioBean shown and the click listener. Subclasses implement the two setters, keep the values in
 * the protected fields and schedule a rebind. getAudioBean returns whatever is stored, so it is
 * null until a bean is set.
 */
package com.download.ytb.start.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.download.ytb.scan.AudioBean;

/**
 * Row holder for a scanned audio file. Every view field is non-null and fixed at construction.
 */
public abstract class RcItemDownloadedAudioBinding extends ViewDataBinding {
  @NonNull
  public final ImageView downloadEdit;

  @NonNull
  public final ConstraintLayout downloadRoot;

  @NonNull
  public final View itemMask;

  @NonNull
  public final CheckBox selectBox;

  @NonNull
  public final TextView videoDuration;

  @NonNull
  public final TextView videoFormat;

  @NonNull
  public final TextView videoName;

  @NonNull
  public final TextView videoSize;

  @NonNull
  public final ImageView videoThumb;

  protected RcItemDownloadedAudioBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView downloadEdit, ConstraintLayout downloadRoot, View itemMask, CheckBox selectBox,
      TextView videoDuration, TextView videoFormat, TextView videoName, TextView videoSize,
      ImageView videoThumb) {
    super(_bindingComponent, _root, _localFieldCount);
    this.downloadEdit = downloadEdit;
    this.downloadRoot = downloadRoot;
    this.itemMask = itemMask;
    this.selectBox = selectBox;
    this.videoDuration = videoDuration;
    this.videoFormat = videoFormat;
    this.videoName = videoName;
    this.videoSize = videoSize;
    this.videoThumb = videoThumb;
  }

  public abstract void setClickListener(@Nullable View.OnClickListener clickListener);

  public abstract void setAudioBean(@Nullable AudioBean audioBean);

  @Nullable
  public AudioBean getAudioBean() {
    // Returns the last value given to setAudioBean, or null before the first call.
    return mAudioBean;
  }

  /**
   * Written by the subclass setter and read during executeBindings.
   */
  protected AudioBean mAudioBean;

  /**
   * Read at tap time by the subclass, so a listener set after binding still takes effect.
   */
  protected View.OnClickListener mClickListener;
}
