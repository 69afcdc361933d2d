/*
 * Lists the device's video files in a RecyclerView and handles the actions on each item: play,
 * rename, delete, hide, share and add to playlist. Data flows one way. queryVideo scans on a
 * background thread and posts the result to the activity-scoped MyFileViewModel's videoTabItems.
 * The observer on that LiveData copies the list into videoBeanList, switches between the list and
 * the empty layout, and feeds the adapter. Edit mode, select-all and sort-type LiveData keep
 * selectedList and the adapter in step. Item callbacks are only installed when the host has called
 * setResume(true) before onResume.
 */
package com.download.ytb.myfile.video;

import android.app.Dialog;
import android.database.ContentObserver;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.base.util.InputMethodManagerUtil;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.BrowserUtil;
import com.bumptech.glide.Glide;
import com.common.unit.FlurryUtil;
import com.download.ytb.details.VideoDetailsActiv;
import com.download.ytb.musicplayer.MusicCtrlHelper;
import com.download.ytb.myfile.MyFileUtils;
import com.download.ytb.myfile.download.OnRcChildChangeListener;
import com.download.ytb.myfile.download.viewmodel.DownloadViewModelFactory;
import com.download.ytb.myfile.download.viewmodel.MyFileViewModel;
import com.download.ytb.scan.ScanVideoHelper;
import com.download.ytb.scan.VideoBean;
import com.download.ytb.share.ShareUtils;
import com.download.ytb.start.YtbApplication;
import com.download.ytb.start.databinding.FragmentMyFilePlaceHolderBinding;
import com.download.ytb.utils.InjectorUtils;
import com.download.ytb.utils.ResourceUtils;
import com.download.ytb.view.DeleteFileDialog;
import com.download.ytb.view.password.NotFileDialog;
import com.download.ytbgp.R;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.zaltemex.common.app.BaseApp;
import us.zaltemex.common.utils.MMKVUtils;
import us.zaltemex.common.utils.ThreadPool;

public class VideoFragment extends Fragment {

  private FragmentMyFilePlaceHolderBinding binding;
  private VideoCardAdapter videoCardAdapter;
  private VideoObserver videoObserver;
  /**
   * Set on the background thread and read by the caller of queryVideo; it only blocks a query when
   * force is false.
   */
  private boolean isQuerying = false;
  private MyFileViewModel viewModel;
  /**
   * Stored by the host through setResume; gates the select-all observer and decides at each
   * onResume whether item callbacks are attached.
   */
  private boolean isResume = false;
  RecyclerView.RecycledViewPool pool = new RecyclerView.RecycledViewPool();

  /**
   * Copy of the last list delivered by videoTabItems; the sort observer and the select-all count
   * checks read it.
   */
  private List<VideoBean> videoBeanList = new ArrayList<>();
  /**
   * One list instance, mutated in place and handed repeatedly to viewModel.selectedList and the
   * adapter, so all three see the same contents.
   */
  private List<DownloadItemData> selectedList = new ArrayList<>();

  /**
   * Receives a clone of the item being renamed so the adapter row can be rebuilt without touching
   * the original bean.
   */
  private DownloadItemData renameBean = new DownloadItemData();

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated without attaching to the container; the fragment manager attaches the returned
    // root.
    binding =
        DataBindingUtil.inflate(
            inflater, R.layout.fragment_my_file_place_holder, container, false);
    return binding.getRoot();
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // A main-looper Handler makes the observer's onChange callbacks run on the UI thread.
    videoObserver = new VideoObserver(new Handler(Looper.getMainLooper()));
    videoCardAdapter = new VideoCardAdapter();
    binding.laceholderRcy.setAdapter(videoCardAdapter);
    binding.laceholderRcy.setRecycledViewPool(pool);

    // Glide is paused while the list is dragged or settling and resumed when it goes idle, so
    // thumbnails are not decoded for rows that fly past; it uses the application-level Glide
    // instance, so other screens' requests pause too.
    binding.laceholderRcy.addOnScrollListener(
        new RecyclerView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            switch (newState) {
              case RecyclerView.SCROLL_STATE_IDLE:
                // 滚动停止后恢复 Glide 请求
                Glide.with(YtbApplication.getApp()).resumeRequests();
                break;
              case RecyclerView.SCROLL_STATE_DRAGGING:
              case RecyclerView.SCROLL_STATE_SETTLING:
                // 滚动过程中暂停 Glide 请求
                Glide.with(YtbApplication.getApp()).pauseRequests();
                break;
            }
          }

          @Override
          public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
          }
        });
    // Disables change animations so updateItem after a rename redraws the row in place instead of
    // cross-fading it.
    setChangeAnimFalse(binding.laceholderRcy);
    DownloadViewModelFactory downloadViewModelFactory =
        InjectorUtils.provideDownloadViewModelFactory(getContext());
    // The provider is scoped to the activity, so this ViewModel and its LiveData are shared with
    // the activity and any sibling fragment using the same factory.
    viewModel =
        new ViewModelProvider(requireActivity(), downloadViewModelFactory)
            .get(MyFileViewModel.class);
    viewModel
        .videoTabItems
        .observe(
                getViewLifecycleOwner(),
                videoList -> {
                  // videoBeanList is replaced wholesale on each emission, never merged.
                  videoBeanList.clear();
                  videoBeanList.addAll(videoList);
                  // The loading indicator is hidden in both branches; an empty list shows the
                  // no-file layout instead of the RecyclerView.
                  if (videoList.size() > 0) {
                    binding.loadingLocalFile.setVisibility(View.GONE);
                    binding.laceholderRcy.setVisibility(View.VISIBLE);
                    binding.noFileLayout.setVisibility(View.GONE);
                  } else {
                    binding.loadingLocalFile.setVisibility(View.GONE);
                    binding.noFileLayout.setVisibility(View.VISIBLE);
                    binding.laceholderRcy.setVisibility(View.GONE);
                  }
                  videoCardAdapter.updateItems(videoList);
                  // The same list is given to MusicCtrlHelper, and the play path later reads it
                  // back through getMyfileVideoAudios.
                  MusicCtrlHelper.INSTANCE.updateMyFileVideosAudios(videoList);
                });
    viewModel
        .isEditMode
        .observe(
                getViewLifecycleOwner(),
                isEditMode -> {
                  // Leaving edit mode drops every selection and republishes the now-empty list.
                  if (!isEditMode) {
                    selectedList.clear();
                    viewModel.selectedList.setValue(selectedList);
                  }
                  videoCardAdapter.updateEditMode(isEditMode);
                });
    viewModel
        .isSelectAll
        .observe(
                getViewLifecycleOwner(),
                isSelectAll -> {
                  // Ignored unless this tab was marked resumed, so a select-all toggle aimed at
                  // another tab does not change this one.
                  if (!isResume) {
                    return;
                  }
                  selectedList.clear();
                  if (isSelectAll) {
                    // Each bean gets its index as layout position before conversion; with three
                    // videos they get positions 0, 1 and 2 and three DownloadItemData entries are
                    // added.
                    List<VideoBean> videoBeans = videoCardAdapter.getVideoBeanList();
                    if ((videoBeans != null) && (videoBeans.size() > 0)) {
                      videoCardAdapter.setSelectedListAndUpdate(selectedList);
                      for (int i = 0; i < videoBeans.size(); i++) {
                        VideoBean videoBean = videoBeans.get(i);
                        videoBean.setLayoutPosition(i);
                        selectedList.add(videoBean.convertToDownloadItemData());
                      }
                      videoCardAdapter.setSelectedListAndUpdate(selectedList);
                    }
                  } else {
                    // Deselecting all pushes the cleared list so every row unchecks.
                    videoCardAdapter.setSelectedListAndUpdate(selectedList);
                  }
                  viewModel.selectedList.setValue(selectedList);
                });
    viewModel
        .videoSortType
        .observe(
            getViewLifecycleOwner(),
            videoSortType -> {
              // Sorts a copy of the current list using the sort key stored in MMKV, not the
              // emitted value; setValue then re-triggers the videoTabItems observer, which
              // replaces videoBeanList. An empty list is left alone.
              List<VideoBean> originList = new ArrayList<>(videoBeanList);
              if (!originList.isEmpty()) {
                ScanVideoHelper.sort(
                    originList, MMKVUtils.getString("video_fragment_sort_type", "add_time"));
                viewModel.videoTabItems.setValue(originList);
              }
            });
    // First load is forced; "add_time" is used when no sort type has been saved.
    queryVideo(MMKVUtils.getString("video_fragment_sort_type", "add_time"), true);

    Log.d("hjyVideoFragment", "onViewCreated: ");
  }

  public void scrollToTop() {
    // The cast assumes the layout sets a LinearLayoutManager on this RecyclerView.
    LinearLayoutManager layoutManager =
        (LinearLayoutManager) binding.laceholderRcy.getLayoutManager();
    if (layoutManager != null) {
      layoutManager.scrollToPosition(0);
    }
  }

  public VideoCardAdapter getVideoCardAdapter() {
    return videoCardAdapter;
  }

  /**
   * Only stores the flag; item callbacks follow it at the next onResume.
   */
  public void setResume(boolean isResume) {
    this.isResume = isResume;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Attaches or clears the item callbacks according to isResume at each resume.
    setOnChildChangeListener(isResume);
    // notifyForDescendants is true, so changes to individual video URIs under the external
    // collection are reported as well.
    getContext()
        .getContentResolver()
        .registerContentObserver(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, videoObserver);
    // Requeries on every resume, so on first display both onViewCreated and onResume start a scan;
    // serialExecute runs them one after the other.
    queryVideo(MMKVUtils.getString("video_fragment_sort_type", "add_time"), true);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Unregistering in onStop pairs with the registration in onResume.
    getContext().getContentResolver().unregisterContentObserver(videoObserver);
  }

  class VideoObserver extends ContentObserver {

    public VideoObserver(Handler handler) {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
      // Routes the legacy callback to the two-argument overload.
      this.onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
    }
  }

  /**
   * force skips the isQuerying check; every call shown here passes true.
   */
  public void queryVideo(String sortType, boolean force) {
    if (isQuerying && !force) {
      return;
    }
    // Scans run on the serial pool one at a time, and postValue is used because the result is
    // produced off the main thread.
    ThreadPool.serialExecute(
            () -> {
              isQuerying = true;
              List<VideoBean> videoList = ScanVideoHelper.getInstance().getVideoList(BaseApp.getApp(),
                      sortType);
              if((viewModel != null) && (viewModel.videoTabItems != null)){
                viewModel.videoTabItems.postValue(videoList);
                isQuerying = false;
              }
            });
  }


  /**
   * A null adapter means onViewCreated has not run yet, so there is nothing to attach to.
   */
  public void setOnChildChangeListener(boolean isRegister) {
    Log.d("VideoFragment", "setOnChildChangeListener: " + isRegister);
    if (videoCardAdapter == null) {
      return;
    }
    if (isRegister) {
      videoCardAdapter.setOnChildChangeListener(
              new OnRcChildChangeListener() {
                @Override
                public void onItemMenuClick(PopupMenu menu, DownloadItemData bean) {
                  // The listener returns false for every item, including the ones it handles.
                  menu.setOnMenuItemClickListener(item -> {
                    int itemId = item.getItemId();
                    if (itemId == R.id.rename) {
                      showRenameDialog(bean);
                      reportFlurry("dl_FileList_rename_click");
                    } else if (itemId == R.id.delete_file) {
                      reportFlurry("dl_FileList_deletefile_click");
                      DeleteFileDialog deleteFileDialog = new DeleteFileDialog(getContext());
                      // On confirm the file is deleted through its content URI and the record
                      // removed; otherwise the item is moved to the private list with a toast.
                      // Either way the row at the bean's child position is removed.
                      deleteFileDialog.setOnClickListener(
                              isDelete -> {
                                if (isDelete) {
                                  MyFileUtils.deleteFileByUri(Uri.parse(bean.getCaller()));
                                  viewModel.deleteFile(bean);
                                } else {
                                  viewModel.addToHide(bean);
                                  Toast.makeText(
                                          getContext(),
                                          ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.add_to_private_toast),
                                          Toast.LENGTH_SHORT)
                                          .show();
                                }
                                videoCardAdapter.deleteItem(bean.getChildPosition());
                              });
                      deleteFileDialog.show();
                    } else if (itemId == R.id.go_to_website) {
                      BrowserUtil.INSTANCE.openPageInBrowser(
                              YtbApplication.getApp(), bean.getSrcUrl());
                    } else if (itemId == R.id.add_to_private) {
                      // Same hide path as the delete dialog's decline branch, but without a toast.
                      viewModel.addToHide(bean);
                      videoCardAdapter.deleteItem(bean.getChildPosition());
                    } else if (itemId == R.id.share_file) {
                      ShareUtils.getInstance().shareFile(getActivity(), bean);
                    } else if (itemId == R.id.add_to_play_list) {
                      FlurryUtil.logEvent("dl_FileList_playlist_add_click", "from", "videos");
                      viewModel.addLocalToPlaylist(bean);
                      Toast.makeText(getActivity(), com.syrenor.spn.R.string.added_to_playlist, Toast.LENGTH_SHORT).show();
                    }
                    return false;
                  });
                }

                @Override
                public void onItemSelectedChange(boolean selected, DownloadItemData bean) {
                  if (selected) {
                    if (!selectedList.contains(bean)) {
                      selectedList.add(bean);
                    }
                  } else {
                    if (selectedList.contains(bean)) {
                      selectedList.remove(bean);
                    }
                  }
                  viewModel.selectedList.setValue(selectedList);
                  // selectAllStatus becomes true when every video is selected and false when
                  // exactly one is not; with 5 videos, 5 selected gives true, 4 gives false, 3
                  // leaves it unchanged.
                  if (selectedList.size() == videoBeanList.size()) {
                    viewModel.selectAllStatus.setValue(true);
                  }
                  if (selectedList.size() == (videoBeanList.size() - 1)) {
                    viewModel.selectAllStatus.setValue(false);
                  }
                }

                @Override
                public void onViewClick(View view, DownloadItemData bean) {
                  // Only taps on the row root start playback; other views inside the row are
                  // ignored here.
                  if (view.getId() == R.id.download_root) {
                    reportFlurry("dl_FileList_video_play");
                    String filePath = bean.getFileAbsName();
                    // A record whose file is gone opens a dialog whose confirm removes the stale
                    // entry from storage, the ViewModel and the list.
                    if (!new File(filePath).exists()) {
                      NotFileDialog dialog = new NotFileDialog(view.getContext());
                      dialog.setOnConfirmClickListener(
                              () -> {
                                MyFileUtils.deleteFileByUri(Uri.parse(bean.getCaller()));
                                viewModel.deleteFile(bean);
                                videoCardAdapter.deleteItem(bean.getChildPosition());
                              });
                      dialog.show();
                    } else {
                      // Stays true if metadata cannot be read, since parseInt on a null value
                      // throws and the catch leaves it unchanged.
                      boolean isHorizontal = true;
                      File file = new File(bean.getFileAbsName());
                      if (file.exists()) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                          retriever.setDataSource(file.getPath());
                          String rotation =
                                  retriever.extractMetadata(
                                          MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                          String extraWidth = retriever.extractMetadata(
                                  MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                          String extraHeight = retriever.extractMetadata(
                                  MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                          // A 90 or 270 degree rotation swaps the axes; a 1920x1080 stream rotated
                          // 90 gives 1920 <= 1080, false, so it plays as portrait, while unrotated
                          // it gives 1920 >= 1080, true.
                          if ("90".equals(rotation) || "270".equals(rotation)) {
                            isHorizontal = Integer.parseInt(extraWidth)
                                    <= Integer.parseInt(extraHeight);
                          } else {
                            isHorizontal = Integer.parseInt(extraWidth)
                                    >= Integer.parseInt(extraHeight);
                          }
                        } catch (Exception e) {
                          e.printStackTrace();
                        } finally {
                          try {
                            // The retriever is released in finally so native resources are freed
                            // even when metadata parsing fails.
                            retriever.release();
                          } catch (Exception e) {
                            e.printStackTrace();
                          }
                        }
                      }
                      // Loads this tab's video list as the player queue before opening the local
                      // video screen.
                      MusicCtrlHelper.INSTANCE.updateMusic(
                              MusicCtrlHelper.INSTANCE.getMyfileVideoAudios());
                      VideoDetailsActiv.playDownLocalVideo(getActivity(), bean, isHorizontal);
                    }
                  }
                }
              });
    } else {
      videoCardAdapter.setOnChildChangeListener(null);
    }
  }

  private void showRenameDialog(DownloadItemData bean) {
    // A one-element array lets the TextWatcher and click lambdas update the title they share.
    final String[] title = {bean.getTitle()};
    Dialog dialog = new Dialog(getActivity(), R.style.dialog);
    dialog.setCancelable(false);
    View view = getLayoutInflater().inflate(R.layout.dialog_rename, null);
    dialog.setContentView(view);
    TextInputEditText edit = view.findViewById(R.id.rename_edit_filed);
    TextView tvCancel = view.findViewById(R.id.rename_cancel);
    TextView tvDone = view.findViewById(R.id.rename_save);
    ImageView imgClear = view.findViewById(R.id.clear_name);
    // The edit field shows the name without its extension and selects it all, so typing replaces
    // the whole name.
    edit.setText(MyFileUtils.getFileTitleNoSuffix(title[0]));
    edit.selectAll();
    edit.requestFocus();

    edit.addTextChangedListener(
            new TextWatcher() {
              @Override
              public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

              @Override
              public void onTextChanged(CharSequence s, int start, int before, int count) {
                title[0] = String.valueOf(s);
              }

              @Override
              public void afterTextChanged(Editable s) {}
            });

    imgClear.setOnClickListener(
            v -> {
              edit.setText("");
            });

    tvCancel.setOnClickListener(
            v -> {
              com.syrenor.base.util.InputMethodManagerUtil.hideKeyboard(edit);
              dialog.cancel();
            });

    tvDone.setOnClickListener(
            v -> {
              // Checks run in order (empty, length, invalid characters); each failure shows its
              // own toast and returns, leaving the dialog open.
              String name = title[0];
              if (MyFileUtils.isEmptyFileName(name)) {
                Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_failed_400, Toast.LENGTH_SHORT).show();
                return;
              } else if (!MyFileUtils.isValidLength(name)) {
                Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_failed_403, Toast.LENGTH_SHORT).show();
                return;
              } else if (!MyFileUtils.isValidFileName(name)) {
                Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_failed_402, Toast.LENGTH_SHORT).show();
                return;
              }

              String newTitle;
              // Anything from the first dot on is dropped and the original title's suffix
              // appended; typing "clip.v2" keeps "clip" plus the suffix MyFileUtils.getFileSuffix
              // gives for the old title.
              if (name.contains(".")) {
                newTitle = name.substring(0, name.indexOf(".")) + MyFileUtils.getFileSuffix(bean.getTitle());
              } else {
                newTitle = name + MyFileUtils.getFileSuffix(bean.getTitle());
              }
              // Checks for a clash at parentFolder + separator + new title before asking the
              // ViewModel to rename.
              if (MyFileUtils.isExistsFileName(bean.getParentFolder() + File.separator + newTitle)) {
                Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_failed_401, Toast.LENGTH_SHORT).show();
                return;
              }

              // The clone keeps the original bean unchanged; the child position is copied
              // explicitly so the right row is updated.
              renameBean = bean.clone_2();
              renameBean.setTitle(newTitle);
              renameBean.setChildPosition(bean.getChildPosition());
              viewModel.renameFileData(
                      bean,
                      newTitle,
                      code -> {
                        // The result is posted to the view's thread before toasting; 400 and 401
                        // get failure messages and any other code reports success.
                        tvDone.post(
                                () -> {
                                  // 400: other error, 401: file already exists
                                  switch (code) {
                                    case 400:
                                      Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_failed_400, Toast.LENGTH_SHORT).show();
                                      break;
                                    case 401:
                                      Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_failed_401, Toast.LENGTH_SHORT).show();
                                      break;
                                    default:
                                      Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_success, Toast.LENGTH_SHORT).show();
                                  }
                                });
                        return null;
                      });
              // The dialog closes and the row is updated right away, before the rename callback
              // reports its code.
              com.syrenor.base.util.InputMethodManagerUtil.hideKeyboard(edit);
              dialog.dismiss();
              videoCardAdapter.updateItem(
                      renameBean.getChildPosition(), convertToVideoBean(renameBean));
            });

    Window window = dialog.getWindow();
    if (window != null) {
      // Opens the soft keyboard with the dialog so the selected name can be typed over at once.
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    dialog.show();
  }

  private void setChangeAnimFalse(RecyclerView recyclerView) {
    // The cast assumes the RecyclerView keeps its default item animator; a null animator is
    // skipped.
    DefaultItemAnimator animator = (DefaultItemAnimator) recyclerView.getItemAnimator();
    if (animator != null) {
      animator.setSupportsChangeAnimations(false);
    }
  }

  /**
   * Builds a row model from a download record; the content URI is parsed from getCaller and
   * lastModified is set to the current time.
   */
  private VideoBean convertToVideoBean(DownloadItemData bean) {
    VideoBean videoBean = new VideoBean();
    videoBean.setParentFolder(bean.getParentFolder());
    videoBean.setDisplayName(bean.getTitle());
    videoBean.setContentUri(Uri.parse(bean.getCaller()));
    videoBean.setLayoutPosition(bean.getChildPosition());
    videoBean.setDuration(bean.getDuration());
    videoBean.setSize(bean.getTotalBytes());
    videoBean.setLastModified(System.currentTimeMillis());
    return videoBean;
  }

  private void reportFlurry(String action) {
    // Every event from this tab carries type "video" and from "videos".
    Map<String, String> map = new HashMap<>();
    map.put("type", "video");
    map.put("from", "videos");
    FlurryUtil.logEvent(action, map);
  }
}
