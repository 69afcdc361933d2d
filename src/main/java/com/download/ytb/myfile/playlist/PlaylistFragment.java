/*
 * A screen that shows the user's playlist of downloaded files in a RecyclerView and lets them
 * play, rename, share, hide or remove entries. Data flows in through the activity-scoped
 * MyFileViewModel: onResume asks DownloadFileFacade to query the playlist tab, and the observed
 * play list then refills the local copy, the adapter and MusicCtrlHelper. Edit mode, select-all
 * and the selection set are shared through that ViewModel's LiveData fields, while the fragment
 * keeps its own selectedList and pushes it back after every change. Item callbacks are attached
 * only when the fragment has been marked active through setResume before onResume, or through a
 * direct call to setOnChildChangeListener.
 */
package com.download.ytb.myfile.playlist;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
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
import com.syrenor.spn.download.DownloadFileFacade;
import com.bumptech.glide.Glide;
import com.common.unit.FlurryUtil;
import com.download.ytb.details.VideoDetailsActiv;
import com.download.ytb.musicplayer.MusicCtrlHelper;
import com.download.ytb.myfile.MyFileUtils;
import com.download.ytb.myfile.download.OnRcChildChangeListener;
import com.download.ytb.myfile.download.viewmodel.DownloadViewModelFactory;
import com.download.ytb.myfile.download.viewmodel.MyFileViewModel;
import com.download.ytb.share.ShareUtils;
import com.download.ytb.start.YtbApplication;
import com.download.ytb.start.databinding.FragmentMyFilePlaceHolderBinding;
import com.download.ytb.utils.InjectorUtils;
import com.download.ytb.view.password.NotFileDialog;
import com.download.ytbgp.R;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.zaltemex.common.utils.MMKVUtils;

public class PlaylistFragment extends Fragment {

    /**
     * Assigned in onCreateView, so onViewCreated, scrollToTop and the item callbacks rely on the
     * view having been created first.
     */
    private FragmentMyFilePlaceHolderBinding binding;
    /**
     * Local copy of the last non-empty playlist; its size is compared with selectedList to work
     * out the select-all state.
     */
    private List<DownloadItemData> playList = new ArrayList<>();
    private PlaylistCardAdapter playlistCardAdapter;
    private MyFileViewModel viewModel;
    /**
     * Single list instance that is cleared and refilled in place and handed to the ViewModel and
     * adapter each time.
     */
    private List<DownloadItemData> selectedList = new ArrayList<>();
    /**
     * Gate flag set from outside through setResume; while false, select-all broadcasts from the
     * shared ViewModel are ignored and onResume detaches item callbacks.
     */
    private boolean isResume = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_my_file_place_holder, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.loadingLocalFile.setVisibility(View.GONE);

        // Starts with an empty list; real items arrive only through the play-list observer below.
        playlistCardAdapter = new PlaylistCardAdapter(new ArrayList<>());
        binding.laceholderRcy.setAdapter(playlistCardAdapter);
        setChangeAnimFalse(binding.laceholderRcy);

        binding.laceholderRcy.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Image loading is paused while the list is being dragged or is settling, and
                // resumed once it comes to rest, so thumbnails are not fetched for rows that fly
                // past.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        Glide.with(YtbApplication.getApp()).resumeRequests();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        Glide.with(YtbApplication.getApp()).pauseRequests();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        DownloadViewModelFactory factory = InjectorUtils.provideDownloadViewModelFactory(getContext());
        // Scoped to the activity rather than this fragment, so the LiveData fields are shared with
        // any other screen in the same activity that uses MyFileViewModel.
        viewModel = new ViewModelProvider(requireActivity(), factory).get(MyFileViewModel.class);

        viewModel.getPlayList().observe(getViewLifecycleOwner(), playList -> {
            // A null or empty list switches to the no-file layout; the previous local copy is left
            // as it was in that case.
            if (playList != null && playList.size() > 0) {
                this.playList.clear();
                this.playList.addAll(playList);

                // The music helper gets the fresh list too, so the audio queue used when a video
                // is opened matches what is shown.
                MusicCtrlHelper.INSTANCE.updateMyFilePlayListData(playList);
                playlistCardAdapter.updateItems(this.playList);

                binding.laceholderRcy.setVisibility(View.VISIBLE);
                binding.noFileLayout.setVisibility(View.GONE);
            } else {
                binding.noFileLayout.setVisibility(View.VISIBLE);
                binding.laceholderRcy.setVisibility(View.GONE);
            }
        });

        viewModel.isEditMode.observe(getViewLifecycleOwner(), isEditMode -> {
            // Leaving edit mode drops every selection and publishes the now empty list, so
            // counters elsewhere reset.
            if (!isEditMode) {
                this.selectedList.clear();
                viewModel.selectedList.setValue(this.selectedList);
            }
            playlistCardAdapter.updateEditMode(isEditMode);
        });

        viewModel.isSelectAll.observe(getViewLifecycleOwner(), isSelectAll -> {
            // Without this gate a select-all toggled for another screen sharing the ViewModel
            // would also select every item here.
            if (!isResume) {
                return;
            }
            selectedList.clear();
            if (isSelectAll) {
                // Copies from the ViewModel's current play list value rather than the local copy;
                // turning select-all off leaves the list empty.
                selectedList.addAll(viewModel.getPlayList().getValue());
            }

            viewModel.selectedList.setValue(selectedList);
            playlistCardAdapter.setSelectedListAndUpdate(selectedList);
        });
    }

    /*
     * Turns off item change animations on the list.
     */
    private void setChangeAnimFalse(RecyclerView recyclerView) {
        // The cast assumes the RecyclerView still uses its default DefaultItemAnimator; with
        // change animations off, item refreshes such as selection toggles redraw without a
        // cross-fade.
        DefaultItemAnimator itemAnimator = (DefaultItemAnimator) recyclerView.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }
    }

    public void scrollToTop() {
        // Jumps straight to the first row without a smooth scroll; does nothing if no layout
        // manager is set.
        LinearLayoutManager layoutManager = (LinearLayoutManager) binding.laceholderRcy.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.scrollToPosition(0);
        }
    }

    public void setResume(boolean resume) {
        isResume = resume;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaches or detaches the item callbacks based on the flag from setResume, then requests
        // fresh playlist data in the saved sort order.
        setOnChildChangeListener(isResume);

        DownloadFileFacade.Companion.instance().queryData(DownloadFileFacade.TabType.PlayList.INSTANCE, getOrderType());
    }

    private DownloadFileFacade.OrderType getOrderType() {
        // Reads the saved sort id, falling back to the add-time order's id when nothing has been
        // stored yet.
        int idSort = MMKVUtils.getInt("playlist_fragment_sort_type", DownloadFileFacade.OrderType.AddTime.INSTANCE.getId());
        return DownloadFileFacade.OrderType.Companion.create(idSort);
    }

    public void setOnChildChangeListener(boolean active) {
        Log.d("PlaylistFragment", "setOnChildChangeListener: " + active);
        // Called before onViewCreated the adapter does not exist yet, so the call is a no-op and
        // onResume attaches the listener later.
        if (playlistCardAdapter == null) {
            return;
        }

        if (active) {
            playlistCardAdapter.setOnChildChangeListener(new OnRcChildChangeListener() {
                @Override
                public void onItemMenuClick(PopupMenu popupMenu, DownloadItemData item) {

                    // The menu listener is set each time a row's popup menu is handed over,
                    // binding it to that row's item.
                    popupMenu.setOnMenuItemClickListener(menuItem -> {
                        switch (menuItem.getItemId()) {
                            case R.id.rename:// 重命名
                                showRenameDialog(item);
                                reportFlurry("dl_FileList_rename_click");
                                break;

                            case R.id.add_to_private:
                                viewModel.addToHide(item);
                                break;

                            case R.id.share_file://分享
                                ShareUtils.getInstance().shareFile(getActivity(), item);
                                break;

                            case R.id.go_to_website://跳转网站
                                reportFlurry("dl_FileList_goWeb_click");
                                String src = item.getSrcUrl();
                                Log.d("hjy--PlaylistFragment", "onItemMenuClick1: " + src);
                                BrowserUtil.INSTANCE.openPageInBrowser(YtbApplication.getApp(), src);
                                break;

                            case R.id.remove_file:// 从播放列表移除
                                viewModel.removeFromPlaylist(item);
                                break;

                        }
                        // Returns false for every item, including unmatched ids, which fall
                        // through the switch without action.
                        return false;
                    });
                }

                @Override
                public void onItemSelectedChange(boolean bySelected, DownloadItemData itemData) {
                    // Guards keep selectedList free of duplicates and skip removing items that are
                    // not there.
                    if (bySelected) {
                        if (!selectedList.contains(itemData)) {
                            selectedList.add(itemData);
                        }
                    } else {
                        if (selectedList.contains(itemData)) {
                            selectedList.remove(itemData);
                        }
                    }

                    viewModel.selectedList.setValue(selectedList);

                    // Works out the select-all state from counts: with 5 items, selecting the
                    // fifth sets it true, and deselecting one afterwards (4 of 5) sets it false;
                    // other counts leave it unchanged.
                    if (selectedList.size() == playList.size()) {
                        viewModel.selectAllStatus.setValue(true);
                    }

                    if (selectedList.size() == playList.size() - 1) {
                        viewModel.selectAllStatus.setValue(false);
                    }
                }

                @Override
                public void onViewClick(View view, DownloadItemData data) {
                    int id = view.getId();
                    // Only taps on the row root start playback; other clicked views are ignored
                    // here.
                    if (id == R.id.download_root) {
                        reportFlurry("dl_FileList_video_play");
                        String fileAbsName = data.getFileAbsName();
                        File tempFile = new File(fileAbsName);

                        //判断文件是否存在
                        if (!tempFile.exists()) {
                            NotFileDialog dialog = new NotFileDialog(view.getContext());
                            dialog.setOnConfirmClickListener(() -> {
                                viewModel.removeFromPlaylist(data);
                            });
                            dialog.show();
                            return;
                        }

                        // Defaults to landscape; it stays true if the file cannot be read or any
                        // metadata value is missing or unparseable, since every exception is
                        // caught below.
                        boolean horizontal = true;
                        File file = new File(data.getFileAbsName());
                        if (file.exists()) {
                            MediaMetadataRetriever retr = new MediaMetadataRetriever();
                            try {
                                retr.setDataSource(file.getPath());
                                String rotation = retr.extractMetadata(24);             // 视频旋转方向
                                String widthStr = retr.extractMetadata(18);             // 视频宽度
                                String heightStr = retr.extractMetadata(19);            // 视频高度
                                // A rotation of 90 or 270 swaps the displayed width and height, so
                                // the comparison is reversed: a stored 1920x1080 video rotated 90
                                // shows as 1080x1920 and is treated as portrait.
                                if (rotation.equals("90")
                                        || rotation.equals("270")) {  //视频的旋转方向
                                    if (Integer.parseInt(widthStr) > Integer.parseInt(heightStr)) {
                                        horizontal = false;
                                    }
                                } else {
                                    if (Integer.parseInt(widthStr) < Integer.parseInt(heightStr)) {
                                        horizontal = false;
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    // The retriever is released in finally so its native resources
                                    // are freed whether or not the metadata read succeeded.
                                    retr.release();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // The music controller is loaded with the playlist's audio entries before
                        // the video screen opens with the chosen item and orientation.
                        MusicCtrlHelper.INSTANCE.updateMusic(MusicCtrlHelper.INSTANCE.getMyFilePlayListAudios());
                        VideoDetailsActiv.playDownLocalVideo(getActivity(), data, horizontal);
                    }
                }
            });
        } else {
            // Clearing the listener leaves rows unresponsive to menus, selection and taps while
            // the fragment is inactive.
            playlistCardAdapter.setOnChildChangeListener(null);
        }
    }

    private void showRenameDialog(DownloadItemData item) {
        // One-element array so the anonymous TextWatcher and the click lambdas, which can only
        // capture effectively final locals, can all read and update the typed name.
        String[] mFilename = new String[1];
        mFilename[0] = item.getTitle();

        Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        // Not cancelable by back or outside touch, so the dialog only closes through the cancel or
        // save buttons.
        dialog.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_rename, null);
        dialog.setContentView(view);

        TextInputEditText renameEdit = view.findViewById(R.id.rename_edit_filed);
        TextView cancelTV = view.findViewById(R.id.rename_cancel);
        TextView saveTV = view.findViewById(R.id.rename_save);
        ImageView clearIV = view.findViewById(R.id.clear_name);

        // The field shows the title without its suffix; the suffix is added back on save.
        renameEdit.setText(MyFileUtils.getFileTitleNoSuffix(mFilename[0]));
        renameEdit.selectAll();
        renameEdit.requestFocus();

        renameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mFilename[0] = String.valueOf(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        clearIV.setOnClickListener(v -> renameEdit.setText(""));

        cancelTV.setOnClickListener(view12 -> {
            InputMethodManagerUtil.hideKeyboard(renameEdit);
            dialog.cancel();
        });

        // Checks run in order and stop at the first failure: empty name, length, then invalid
        // characters, each with its own failure toast.
        saveTV.setOnClickListener(view1 -> {
            String txt = mFilename[0];
            if (MyFileUtils.isEmptyFileName(txt)) {
                Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_failed_400, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!MyFileUtils.isValidLength(txt)) {
                Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_failed_403, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!MyFileUtils.isValidFileName(txt)) {
                Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_failed_402, Toast.LENGTH_SHORT).show();
                return;
            }

            String newName = txt;
            // Anything from the first dot onward is discarded and replaced by the current title's
            // suffix, so typing "clip.v2.txt" keeps only "clip" and the original file type is
            // preserved.
            if (newName.contains(".")) {
                String suffix = MyFileUtils.getFileSuffix(item.getTitle());
                newName = newName.substring(0, newName.indexOf(".")) + suffix;
            } else {
                String suffix = MyFileUtils.getFileSuffix(item.getTitle());
                newName += suffix;
            }

            //新文件名字已存在（文件夹下）
            if (MyFileUtils.isExistsFileName(item.getParentFolder() + File.separator + newName)) {
                Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_failed_401, Toast.LENGTH_SHORT).show();
                return;
            }

            // The result code may arrive off the main thread, so the toast is posted to the save
            // button's view; 400 and 401 show failure messages and every other code is reported as
            // success.
            viewModel.renameFileData(item, newName, integer -> {
                saveTV.post(() -> {
                    Log.d("PlaylistFragment", "showRenameDialog: " + integer);
                    switch (integer) {
                        case 400:
                            Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_failed_400, Toast.LENGTH_SHORT).show();
                            break;
                        case 401:
                            Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_failed_401, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_success, Toast.LENGTH_SHORT).show();
                            break;
                    }
                });
                return null;
            });

            InputMethodManagerUtil.hideKeyboard(renameEdit);
            // The dialog closes right after the rename is requested, without waiting for its
            // result, which is reported only by the later toast.
            dialog.dismiss();
        });

        Window window = dialog.getWindow();
        if (window != null) {
            // Asks for the soft keyboard to appear as soon as the dialog shows, matching the focus
            // requested on the edit field.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }

    private void reportFlurry(String eventId) {
        // Every event from this screen carries the same two parameters, so reports can be filtered
        // by type video and source playlist.
        Map<String, String> params = new HashMap<>();
        params.put("type", "video");
        params.put("from", "playlist");
        FlurryUtil.logEvent(eventId, params);
    }
}
