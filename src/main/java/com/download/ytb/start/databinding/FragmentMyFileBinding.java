/*
 * Holds the four views of the my-files layout as final non-null references, set once by the
 * constructor that the generated subclass calls with the views it found. Callers reach the
 * toolbar, tabs, pager and storage text through these fields instead of looking them up by id.
 */
package com.download.ytb.start.databinding;

import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.download.ytb.view.YtbViewPager;
import com.google.android.material.tabs.TabLayout;

/**
 * The "my files" screen: toolbar, tabs, the pager of the four tabs and the storage line.
 */
public abstract class FragmentMyFileBinding extends ViewDataBinding {
  @NonNull
  public final TextView myFileStorage;

  /**
   * This is the framework android.widget.Toolbar, as the import shows, not the AndroidX one.
   */
  @NonNull
  public final Toolbar myFileToolbar;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final YtbViewPager viewPager;

  protected FragmentMyFileBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView myFileStorage, Toolbar myFileToolbar, TabLayout tabs, YtbViewPager viewPager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.myFileStorage = myFileStorage;
    this.myFileToolbar = myFileToolbar;
    this.tabs = tabs;
    this.viewPager = viewPager;
  }
}
