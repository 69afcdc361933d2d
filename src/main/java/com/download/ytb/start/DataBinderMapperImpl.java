/*
 * Maps the app's seven data-binding layouts to their generated binding classes. A layout resource
 * id is first turned into a local index 1 to 7 through INTERNAL_LAYOUT_ID_LOOKUP, then the root
 * view's tag, "layout/<name>_0", must name that same layout before the binding is built.
 * getLayoutId goes the other way, from tag to resource id, and convertBrIdToString names binding
 * variables. Layouts not in the table give null or 0, and collectDependencies supplies one more
 * mapper.
 */
package com.download.ytb.start;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.download.ytb.start.databinding.FragmentDownloadBindingImpl;
import com.download.ytb.start.databinding.FragmentMyFileBindingImpl;
import com.download.ytb.start.databinding.FragmentMyFilePlaceHolderBindingImpl;
import com.download.ytb.start.databinding.RcItemDownloadedAudioBindingImpl;
import com.download.ytb.start.databinding.RcItemDownloadedBindingImpl;
import com.download.ytb.start.databinding.RcItemDownloadedVideoBindingImpl;
import com.download.ytb.start.databinding.RcItemDownloadingBindingImpl;
import com.download.ytbgp.R;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * SparseIntArray.get returns 0 for a missing key, so local indices start at 1 and callers test
   * for a value above 0.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(7);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_download, 1);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_my_file, 2);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_my_file_place_holder, 3);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.rc_item_downloaded, 4);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.rc_item_downloaded_audio, 5);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.rc_item_downloaded_video, 6);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.rc_item_downloading, 7);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: R.layout.rc_item_downloaded_audio gives 5, which requires the tag
    // "layout/rc_item_downloaded_audio_0" and builds RcItemDownloadedAudioBindingImpl.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // For a known layout the root must carry its tag; a missing tag throws instead of returning
      // null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          if ("layout/fragment_download_0".equals(tag)) {
            return new FragmentDownloadBindingImpl(component, view);
          }
          // A tag naming another layout or variant throws IllegalArgumentException that reports
          // the tag received; the same holds in each case below.
          throw new IllegalArgumentException("The tag for fragment_download is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/fragment_my_file_0".equals(tag)) {
            return new FragmentMyFileBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_my_file is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/fragment_my_file_place_holder_0".equals(tag)) {
            return new FragmentMyFilePlaceHolderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_my_file_place_holder is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/rc_item_downloaded_0".equals(tag)) {
            return new RcItemDownloadedBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for rc_item_downloaded is invalid. Received: " + tag);
        }
        case  5: {
          if ("layout/rc_item_downloaded_audio_0".equals(tag)) {
            return new RcItemDownloadedAudioBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for rc_item_downloaded_audio is invalid. Received: " + tag);
        }
        case  6: {
          if ("layout/rc_item_downloaded_video_0".equals(tag)) {
            return new RcItemDownloadedVideoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for rc_item_downloaded_video is invalid. Received: " + tag);
        }
        case  7: {
          if ("layout/rc_item_downloading_0".equals(tag)) {
            return new RcItemDownloadingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for rc_item_downloading is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    if(INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) > 0) {
      if(views[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // The layout a root tag "layout/<name>_0" names, or 0 for a tag of no layout here.
    if (tag == null) {
      return 0;
    }
    // The null test above is needed because a switch on a null String throws NullPointerException.
    switch (tag) {
      case "layout/fragment_download_0": return R.layout.fragment_download;
      case "layout/fragment_my_file_0": return R.layout.fragment_my_file;
      case "layout/fragment_my_file_place_holder_0": return R.layout.fragment_my_file_place_holder;
      case "layout/rc_item_downloaded_0": return R.layout.rc_item_downloaded;
      case "layout/rc_item_downloaded_audio_0": return R.layout.rc_item_downloaded_audio;
      case "layout/rc_item_downloaded_video_0": return R.layout.rc_item_downloaded_video;
      case "layout/rc_item_downloading_0": return R.layout.rc_item_downloading;
    }
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // The variable names behind the ids the bindings' setVariable takes.
    switch (localId) {
      // Ids 3 and 4 have no name here and, like any other unlisted id, return null; 0 is the
      // library's "_all" id.
      case 0: return "_all";
      case 1: return "videoBean";
      case 2: return "audioBean";
      case 5: return "downloadEntity";
      case 6: return "clickListener";
    }
    return null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
