/*
 * Data-binding base for one finished-download row. The protected constructor passes the first
 * three arguments to ViewDataBinding and stores each of the twelve row views in a public final
 * field of the same name. The two abstract setters are left to a subclass. getDownloadEntity only
 * reads mDownloadEntity, which this class never writes, so it returns null unless a subclass
 * assigns it.
 */
package com.download.ytb.start.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.syrenor.dao.gen.DownloadItemData;

/**
 * Row holder for a finished download. Every view field is non-null and fixed at construction.
 */
public abstract class RcItemDownloadedBinding extends ViewDataBinding {
  @NonNull
  public final ImageView downloadAction;

  @NonNull
  public final ImageView downloadEdit;

  @NonNull
  public final ConstraintLayout downloadRoot;

  @NonNull
  public final ImageView itemFormat;

  @NonNull
  public final View itemMask;

  @NonNull
  public final ImageView redDet;

  @NonNull
  public final CheckBox selectBox;

  @NonNull
  public final TextView videoDuration;

  @NonNull
  public final TextView videoName;

  @NonNull
  public final ProgressBar videoProgressbar;

  @NonNull
  public final TextView videoSize;

  @NonNull
  public final ImageView videoThumb;

  /**
   * Arguments after _localFieldCount are stored in exactly the order they are passed, so a
   * subclass must hand the views in this order or fields will point at the wrong views.
   */
  protected RcItemDownloadedBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView downloadAction, ImageView downloadEdit, ConstraintLayout downloadRoot,
      ImageView itemFormat, View itemMask, ImageView redDet, CheckBox selectBox,
      TextView videoDuration, TextView videoName, ProgressBar videoProgressbar, TextView videoSize,
      ImageView videoThumb) {
    super(_bindingComponent, _root, _localFieldCount);
    this.downloadAction = downloadAction;
    this.downloadEdit = downloadEdit;
    this.downloadRoot = downloadRoot;
    this.itemFormat = itemFormat;
    this.itemMask = itemMask;
    this.redDet = redDet;
    this.selectBox = selectBox;
    this.videoDuration = videoDuration;
    this.videoName = videoName;
    this.videoProgressbar = videoProgressbar;
    this.videoSize = videoSize;
    this.videoThumb = videoThumb;
  }

  /**
   * Abstract: how the listener reaches the row's views, and whether mClickListener is filled, is
   * decided by the implementing subclass.
   */
  public abstract void setClickListener(@Nullable View.OnClickListener clickListener);

  public abstract void setDownloadEntity(@Nullable DownloadItemData downloadEntity);

  @Nullable
  public DownloadItemData getDownloadEntity() {
    return mDownloadEntity;
  }

  /**
   * Nothing in this class assigns it; it is the value getDownloadEntity reports.
   */
  protected DownloadItemData mDownloadEntity;

  protected View.OnClickListener mClickListener;
}
