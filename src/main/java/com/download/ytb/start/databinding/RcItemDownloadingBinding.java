/*
 * Holds the views of the in-progress download row, with sixteen views fixed at construction plus
 * the DownloadItemData entity and click listener that RcItemDownloadingBindingImpl stores. That
 * subclass implements both abstract setters by storing the value and scheduling a rebind, and
 * getDownloadEntity reads the stored entity back. Here videoProgressbar is a LinearLayout that
 * groups the four ProgressBar fields, unlike the downloaded-video row, where the same name is a
 * single ProgressBar.
 */
package com.download.ytb.start.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.syrenor.dao.gen.DownloadItemData;

public abstract class RcItemDownloadingBinding extends ViewDataBinding {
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
  public final CheckBox selectBox;

  @NonNull
  public final TextView videoDownloadProgress;

  @NonNull
  public final TextView videoDownloadSpeed;

  @NonNull
  public final TextView videoDuration;

  @NonNull
  public final TextView videoName;

  @NonNull
  public final ProgressBar videoProgress1;

  @NonNull
  public final ProgressBar videoProgress2;

  @NonNull
  public final ProgressBar videoProgress3;

  @NonNull
  public final ProgressBar videoProgress4;

  @NonNull
  public final LinearLayout videoProgressbar;

  @NonNull
  public final ImageView videoThumb;

  /**
   * Each argument is stored unchanged in the field of the same name; RcItemDownloadingBindingImpl
   * passes 0 for _localFieldCount because it watches no observable fields.
   */
  protected RcItemDownloadingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView downloadAction, ImageView downloadEdit, ConstraintLayout downloadRoot,
      ImageView itemFormat, View itemMask, CheckBox selectBox, TextView videoDownloadProgress,
      TextView videoDownloadSpeed, TextView videoDuration, TextView videoName,
      ProgressBar videoProgress1, ProgressBar videoProgress2, ProgressBar videoProgress3,
      ProgressBar videoProgress4, LinearLayout videoProgressbar, ImageView videoThumb) {
    super(_bindingComponent, _root, _localFieldCount);
    this.downloadAction = downloadAction;
    this.downloadEdit = downloadEdit;
    this.downloadRoot = downloadRoot;
    this.itemFormat = itemFormat;
    this.itemMask = itemMask;
    this.selectBox = selectBox;
    this.videoDownloadProgress = videoDownloadProgress;
    this.videoDownloadSpeed = videoDownloadSpeed;
    this.videoDuration = videoDuration;
    this.videoName = videoName;
    this.videoProgress1 = videoProgress1;
    this.videoProgress2 = videoProgress2;
    this.videoProgress3 = videoProgress3;
    this.videoProgress4 = videoProgress4;
    this.videoProgressbar = videoProgressbar;
    this.videoThumb = videoThumb;
  }

  public abstract void setClickListener(@Nullable View.OnClickListener clickListener);

  public abstract void setDownloadEntity(@Nullable DownloadItemData downloadEntity);

  /**
   * Returns null until setDownloadEntity is called, or after it is called with null.
   */
  @Nullable
  public DownloadItemData getDownloadEntity() {
    return mDownloadEntity;
  }

  protected DownloadItemData mDownloadEntity;

  /**
   * Read directly by the click callbacks when a click arrives, so no getter is needed for
   * dispatch.
   */
  protected View.OnClickListener mClickListener;
}
