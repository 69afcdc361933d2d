/*
 * Holds the list, the loading spinner and the empty layout of a local-files tab as final non-null
 * fields, set once through the constructor by the generated subclass. Callers switch between list,
 * loading and empty states through these three fields.
 */
package com.download.ytb.start.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A local-files tab (videos, audio, playlist): the list, the loading spinner and the "no files"
 * layout.
 */
public abstract class FragmentMyFilePlaceHolderBinding extends ViewDataBinding {
  /**
   * The field name follows the layout id laceholder_rcy.
   */
  @NonNull
  public final RecyclerView laceholderRcy;

  @NonNull
  public final ProgressBar loadingLocalFile;

  @NonNull
  public final LinearLayout noFileLayout;

  protected FragmentMyFilePlaceHolderBinding(Object _bindingComponent, View _root,
      int _localFieldCount, RecyclerView laceholderRcy, ProgressBar loadingLocalFile,
      LinearLayout noFileLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.laceholderRcy = laceholderRcy;
    this.loadingLocalFile = loadingLocalFile;
    this.noFileLayout = noFileLayout;
  }
}
