package com.download.ytb.start.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The downloads tab: the list and the "no files" layout shown in its place when it is empty.
 */
public abstract class FragmentDownloadBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView downloadRc;

  @NonNull
  public final LinearLayout noFileLayout;

  protected FragmentDownloadBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView downloadRc, LinearLayout noFileLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.downloadRc = downloadRc;
    this.noFileLayout = noFileLayout;
  }
}
