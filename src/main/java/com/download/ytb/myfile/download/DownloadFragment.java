/*
 * Shows downloaded and in-progress files in a RecyclerView and runs the per-item actions: pause or
 * resume, play, rename, delete or hide, share and open the source page. The list comes from a
 * LiveData in a MyFileViewModel scoped to the host activity, and the selection and edit-mode state
 * go back through that same ViewModel. selectedList is one list instance that is changed in place
 * and pushed to both the ViewModel and the adapter. refreshUI pauses adapter updates while the
 * list is moving or an item's edit menu is open. The item listener is attached in onResume, and
 * only when setResume(true) was called beforehand.
 */
package com.download.ytb.myfile.download;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import androidx.core.content.FileProvider;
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
import com.syrenor.spn.download.ui.utils.DownloadUtil;
import com.bumptech.glide.Glide;
import com.common.unit.FlurryUtil;
import com.common.unit.Tools;
import com.download.ytb.details.VideoDetailsActiv;
import com.download.ytb.musicplayer.MusicCtrlHelper;
import com.download.ytb.musicplayer.MusicUtils;
import com.download.ytb.myfile.MyFileUtils;
import com.download.ytb.myfile.download.viewmodel.DownloadCardAdapter;
import com.download.ytb.myfile.download.viewmodel.DownloadViewModelFactory;
import com.download.ytb.myfile.download.viewmodel.MyFileViewModel;
import com.download.ytb.share.ShareUtils;
import com.download.ytb.start.YtbApplication;
import com.download.ytb.start.databinding.FragmentDownloadBinding;
import com.download.ytb.utils.InjectorUtils;
import com.download.ytb.utils.ResourceUtils;
import com.download.ytb.view.DeleteFileDialog;
import com.download.ytb.view.password.NotFileDialog;
import com.download.ytbgp.R;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadFragment extends Fragment {

    private static final String TAG = "DownloadFragment";

    /**
     * Set in onCreateView; every view access goes through it, so the public methods here need the
     * view to have been created.
     */
    private FragmentDownloadBinding binding;

    private MyFileViewModel viewModel;
    /**
     * Latest list from the download observer; it stays null until the first emission, and its size
     * is compared with selectedList to set the select-all status.
     */
    private List<DownloadItemData> downloadItemList;
    private DownloadCardAdapter downloadCardAdapter;

    /**
     * One list instance for the checked items; it is cleared and refilled in place, so the
     * ViewModel and adapter always receive this same object.
     */
    private List<DownloadItemData> selectedList = new ArrayList<>();
    /**
     * Written only through setResume; decides whether onResume attaches the item listener and
     * whether select-all emissions are applied.
     */
    private boolean isResume = false;
    /**
     * False while the list is dragging or settling, or after an item's edit button is tapped; the
     * observer then skips adapter updates.
     */
    private boolean refreshUI = true;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned root to the
        // container itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_download, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new adapter for each view; it has no item listener until onResume calls
        // setOnChildChangeListener.
        downloadCardAdapter = new DownloadCardAdapter(getContext());

        binding.downloadRc.setAdapter(downloadCardAdapter);

        binding.downloadRc.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Idle: resume the app-context Glide requests and allow list updates
                        // again; the moving states below do the reverse.
                        Glide.with(YtbApplication.getApp()).resumeRequests();
                        refreshUI = true;
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        Glide.with(YtbApplication.getApp()).pauseRequests();
                        refreshUI = false;
                        break;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Without change animations, an updated row is rebound in place rather than cross-faded.
        setChangeAnimFalse(binding.downloadRc);

        DownloadViewModelFactory factory = InjectorUtils.provideDownloadViewModelFactory(getContext());

        // Scoped to the activity, so every fragment that asks the activity for MyFileViewModel
        // shares this instance and its LiveData.
        viewModel = new ViewModelProvider(requireActivity(), factory)
                .get(MyFileViewModel.class);

        viewModel.getDownload().observe(getViewLifecycleOwner(), downloadItemData -> {
            // synchronizedList wraps the emitted list as a view and does not copy it.
            downloadItemList = Collections.synchronizedList(downloadItemData);
            // The empty case returns before the refreshUI check, so the placeholder still appears
            // while the list is scrolling.
            if (downloadItemList.size() == 0) {
                binding.noFileLayout.setVisibility(View.VISIBLE);
                binding.downloadRc.setVisibility(View.GONE);
                return;
            } else {
                binding.downloadRc.setVisibility(View.VISIBLE);
                binding.noFileLayout.setVisibility(View.GONE);
            }

            // A skipped emission is not replayed; the adapter keeps its older data until the next
            // emission arrives while refreshUI is true.
            if (!refreshUI) {
                return;
            }

            // The music helper gets the full list first; the play paths below read its
            // download-audio list back when a file is opened.
            MusicCtrlHelper.INSTANCE.updateMyFileDownloadAudios(downloadItemData);
            downloadCardAdapter.updateDownloadItems(downloadItemData, selectedList);
        });

        viewModel.isEditMode.observe(getViewLifecycleOwner(), aBoolean -> {
            // Leaving edit mode empties the selection and pushes it out before the adapter's edit
            // mode is switched off; entering edit mode keeps the current selection.
            if (!aBoolean) {
                selectedList.clear();
                viewModel.selectedList.setValue(selectedList);
                downloadCardAdapter.updateSelectedList(selectedList);
            }
            downloadCardAdapter.updateEditMode(aBoolean);
        });

        viewModel.isSelectAll.observe(getViewLifecycleOwner(), aBoolean -> {
            if (!isResume) {
                // 页面不可见，不更新任何 UI。
                return;
            }
            // True fills the selection with every item of the current download list; false leaves
            // it empty.
            selectedList.clear();
            if (aBoolean) {
                selectedList.addAll(viewModel.getDownload().getValue());
            } else {
                selectedList.addAll(new ArrayList<>());
            }
            viewModel.selectedList.setValue(selectedList);
            downloadCardAdapter.updateSelectedList(selectedList);
        });
    }

    public void scrollToTop() {
        // Jumps without animation, and does nothing if the list has no layout manager.
        LinearLayoutManager manager = (LinearLayoutManager) binding.downloadRc.getLayoutManager();
        if (manager != null) {
            manager.scrollToPosition(0);
        }
    }

    public void setResume(boolean resume) {
        // Only stores the flag; it takes effect at the next onResume or select-all emission.
        isResume = resume;
    }

    @SuppressLint("SetTextI18n")
    private void showRenameDialog(DownloadItemData downloadItemData) {
        // A one-element array, so the text watcher can update the name; it starts as the full
        // title, suffix included, in case the text is never edited.
        String[] newName = {downloadItemData.getTitle()};
        Dialog renameDialog = new Dialog(getActivity(), R.style.dialog);
        // Not cancelable, so only Cancel or a Save that passes every check closes the dialog.
        renameDialog.setCancelable(false);
        View contentView = getLayoutInflater().inflate(R.layout.dialog_rename, null);
        renameDialog.setContentView(contentView);
        TextInputEditText editText = contentView.findViewById(R.id.rename_edit_filed);
        TextView cancel = contentView.findViewById(R.id.rename_cancel);
        TextView save = contentView.findViewById(R.id.rename_save);
        ImageView clear = contentView.findViewById(R.id.clear_name);
        // The field shows the title without its suffix and selects it all, so typing replaces the
        // whole name.
        editText.setText(MyFileUtils.getFileTitleNoSuffix(newName[0]));
        editText.selectAll();
        editText.requestFocus();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newName[0] = String.valueOf(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        clear.setOnClickListener(v -> editText.setText(""));
        cancel.setOnClickListener(v -> {
            InputMethodManagerUtil.hideKeyboard(editText);
            renameDialog.cancel();
        });
        // Checks run in order (empty, length, characters, then clash in the folder); each failure
        // shows a toast and leaves the dialog open.
        save.setOnClickListener(v -> {
            String realName = newName[0];
            if (MyFileUtils.isEmptyFileName(realName)) {
                Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_failed_400, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!MyFileUtils.isValidLength(realName)) {
                Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_failed_403, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!MyFileUtils.isValidFileName(realName)) {
                Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_failed_402, Toast.LENGTH_SHORT).show();
                return;
            }
            // Everything from the first dot on is dropped and the original title's suffix is added
            // back, so the extension cannot change; with title "clip.mp4", typing "a.b" gives "a"
            // plus the suffix taken from "clip.mp4".
            if (realName.contains(".")) {
                realName = realName.substring(0, realName.indexOf(".")) + MyFileUtils.getFileSuffix(downloadItemData.getTitle());
            } else {
                realName = realName + MyFileUtils.getFileSuffix(downloadItemData.getTitle());
            }
            // The clash check uses the parent folder, a separator and the new name, the same full
            // path the renamed file would have.
            if (MyFileUtils.isExistsFileName(downloadItemData.getParentFolder() + File.separator + realName)) {
                Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_failed_401, Toast.LENGTH_SHORT).show();
                return;
            }
            // The result code arrives in a callback and is posted through the Save view so the
            // toast runs on the UI thread: 401 and 400 report failure, and any other code counts
            // as success.
            viewModel.renameFileData(downloadItemData, realName, num -> {
                save.post(() -> {
                    switch (num) {
                        case 401:
                            Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_failed_401, Toast.LENGTH_SHORT).show();
                            break;
                        case 400:
                            Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_failed_400, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_success, Toast.LENGTH_SHORT).show();
                            break;
                    }
                });
                return null;
            });
            // The dialog closes as soon as the rename is requested; the outcome is shown later by
            // the posted toast.
            InputMethodManagerUtil.hideKeyboard(editText);
            renameDialog.dismiss();
        });

        Window window = renameDialog.getWindow();
        if (window != null) {
            // Asks for the soft keyboard to be shown when the dialog window appears, matching the
            // focus request above.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        renameDialog.show();
    }

    private void setChangeAnimFalse(@NonNull RecyclerView rcv) {
        RecyclerView.ItemAnimator itemAnimator = rcv.getItemAnimator();
        if (itemAnimator != null) {
            ((DefaultItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
    }

    /**
     * 获取正在下载数据
     *
     * @return DownloadItem List
     */
    public List<DownloadItemData> getDownloadingItemList() {
        // Delegates to the adapter, which exists only after onViewCreated.
        return downloadCardAdapter.getDownloadingItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached or removed again on each resume, following the last value
        // passed to setResume; the facade then re-queries the Download tab data.
        setOnChildChangeListener(isResume);
        DownloadFileFacade.Companion.instance().queryData(DownloadFileFacade.TabType.Download.INSTANCE);
    }

    public void setOnChildChangeListener(boolean flag) {
        // Before onViewCreated there is no adapter, so the call does nothing.
        if (downloadCardAdapter == null) {
            return;
        }

        if (flag) {
            downloadCardAdapter.setOnChildChangeListener(new OnRcChildChangeListener() {
                @Override
                public void onItemMenuClick(PopupMenu popupMenu, DownloadItemData data) {
                    // Handles the popup the adapter built for one item; the handler returns false
                    // in every case.
                    popupMenu.setOnMenuItemClickListener(menuItem -> {
                        switch (menuItem.getItemId()) {
                            case R.id.add_to_play_list:
                                FlurryUtil.logEvent("dl_FileList_playlist_add_click","from", "downloads");
                                // Only video files go to the playlist; anything else gets a toast
                                // and stops here.
                                if (DownloadUtil.INSTANCE.isVideo(data.getFileAbsName())) {
                                    viewModel.addToPlaylist(data);
                                    Toast.makeText(getActivity(), com.syrenor.spn.R.string.added_to_playlist, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), "非视频，添加失败。", Toast.LENGTH_SHORT).show();
                                    return false;
                                }
                                break;
                            case R.id.add_to_private:
                                viewModel.addToHide(data);
                                break;
                            case R.id.delete_file:
                                reportFlurry(data,"dl_FileList_deletefile_click");
                                DeleteFileDialog infoDialog = new DeleteFileDialog(getContext());
                                // The dialog's answer chooses between deleting the file and moving
                                // it to the hidden list with a toast.
                                infoDialog.setOnClickListener(isDeleteFile -> {
                                    if (isDeleteFile) {
                                        viewModel.deleteFile(data);
                                    } else {
                                        viewModel.addToHide(data);
                                        Toast.makeText(getContext(), ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.add_to_private_toast),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                                infoDialog.show();
                                break;
                            case R.id.go_to_website:
                                reportFlurry(data,"dl_FileList_goWeb_click");
                                String url = data.getSrcUrl();
                                BrowserUtil.INSTANCE.openPageInBrowser(YtbApplication.getApp(), url);
                                break;
                            case R.id.rename:
                                showRenameDialog(data);
                                reportFlurry(data,"dl_FileList_rename_click");
                                break;
                            case R.id.share_file:
                                ShareUtils.getInstance().shareFile(getActivity(), data);
                                break;
                        }
                        return false;
                    });
                    // Closing the menu allows list updates again, pairing with refreshUI being set
                    // to false when the edit button is tapped.
                    popupMenu.setOnDismissListener(menu -> refreshUI = true);
                }

                @Override
                public void onItemSelectedChange(boolean checked, DownloadItemData downloadItemData) {
                    // A check adds the item only if it is absent and an uncheck removes it; the
                    // same list is then pushed to the ViewModel.
                    if (checked) {
                        if (!selectedList.contains(downloadItemData)) {
                            selectedList.add(downloadItemData);
                        }
                    } else {
                        selectedList.remove(downloadItemData);
                    }
                    viewModel.selectedList.setValue(selectedList);

                    // With 10 items, checking the tenth sets select-all to true, and unchecking
                    // one of all 10 leaves 9 and sets it to false; other counts leave it
                    // unchanged. downloadItemList must already be set.
                    if (selectedList.size() == downloadItemList.size()) {
                        viewModel.selectAllStatus.setValue(true);
                    }
                    if (selectedList.size() == downloadItemList.size() - 1) {
                        viewModel.selectAllStatus.setValue(false);
                    }
                }

                @Override
                public void onViewClick(View view, DownloadItemData downloadItemData) {
                    if (view.getId() == R.id.download_edit) {
                        // The edit button pauses list updates until its popup menu is dismissed.
                        refreshUI = false;
                    }
                    if (view.getId() == R.id.download_root) {
                        reportFlurry(downloadItemData, "dl_FileList_video_play");
                    }

                    // Unfinished items: tapping the row or action button pauses a running or waiting
                    // download and resumes any other state; other views are ignored.
                    if (!downloadItemData.getStatus().equals(DownloadItemData.Status.Succeeded.INSTANCE)) {
                        switch (view.getId()) {
                            case R.id.download_root:
                            case R.id.download_action:
                                List<DownloadItemData> dataList = Collections.singletonList(downloadItemData);
                                if (downloadItemData.getStatus().equals(DownloadItemData.Status.Running.INSTANCE) || downloadItemData.getStatus().equals(DownloadItemData.Status.Pending.INSTANCE)) {
                                    viewModel.pauseDownloading(dataList);
                                } else {
                                    viewModel.resumeDownloading(dataList);
                                }
                                break;
                        }
                        // Unfinished items never reach the open or play logic below, whichever
                        // view was tapped.
                        return;
                    }
                    if (view.getId() == R.id.download_root) {
                        // The record exists but its file is gone; confirming the dialog deletes
                        // the record.
                        if (!new File(downloadItemData.getFileAbsName()).exists()) {
                            NotFileDialog dialog = new NotFileDialog(view.getContext());
                            dialog.setOnConfirmClickListener(() -> viewModel.deleteFile(downloadItemData));
                            dialog.show();
                            return;
                        }
                        if (DownloadUtil.INSTANCE.isVideo(downloadItemData.getFileAbsName())) {
                            // Defaults to landscape. A rotation of 90 or 270 swaps the axes, so
                            // 1080x1920 rotated 90 counts as landscape and 1920x1080 unrotated
                            // does too. If metadata is missing or cannot be parsed, the exception
                            // is caught and true is kept.
                            boolean isLandscape = true;
                            File file = new File(downloadItemData.getFileAbsName());
                            if (file.exists()) {
                                MediaMetadataRetriever retr = new MediaMetadataRetriever();
                                try {
                                    retr.setDataSource(file.getPath());
                                    String rotation = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                                    String width = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                    String height = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                                    if (rotation.equals("90") || rotation.equals("270")) {
                                        isLandscape = Integer.parseInt(width) <= Integer.parseInt(height);
                                    } else {
                                        isLandscape = Integer.parseInt(width) >= Integer.parseInt(height);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // release has its own try, so a failure while freeing the
                                    // retriever is logged and not thrown.
                                    try {
                                        retr.release();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Video and audio playback both load the download-audio list into the
                            // music helper before starting.
                            MusicCtrlHelper.INSTANCE.updateMusic(MusicCtrlHelper.INSTANCE.getMyFileDownloadAudios());
                            VideoDetailsActiv.playDownLocalVideo(getActivity(), downloadItemData, isLandscape);

                        } else if (DownloadUtil.INSTANCE.isMusic(downloadItemData.getFileAbsName())) {
                            MusicCtrlHelper.INSTANCE.updateMusic(MusicCtrlHelper.INSTANCE.getMyFileDownloadAudios());
                            MusicUtils.startMusicPlayer(getContext(), downloadItemData.getTitle(),
                                    0L,
                                    downloadItemData.getCover()
                                    , new File(downloadItemData.getFileAbsName()).getAbsolutePath(),
                                    "", true, "musicList");
                        } else {
                            // Files that are neither video nor music are opened by an outside app
                            // chosen by MIME type.
                            actionPlay(downloadItemData);
                        }
                    }
                }
            });
        } else {
            downloadCardAdapter.setOnChildChangeListener(null);
        }
    }

    private void actionPlay(DownloadItemData data) {
        File file = new File(data.getFileAbsName());
        Uri path;
        // Android 版本大于 7.0 使用 FileProvider.getUriForFile , 注意。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            path = FileProvider.getUriForFile(YtbApplication.getContext(), Tools.getFileProviderId(), file);
        } else {
            path = Uri.fromFile(file);
        }

        String mimeType = data.getMimeType();
        // The stored MIME type is tried first; if no activity accepts it, a type guessed from the
        // lowercased path is tried once, and a second failure is ignored.
        boolean isStartPlay = startPlay(mimeType, path);

        // 如果通过 mimeType 跳转失败了，则使用文件后缀名强制匹配。
        if (!isStartPlay) {
            mimeType = MyFileUtils.getMimeType(file.getPath().toLowerCase());
            startPlay(mimeType, path);
        }
    }

    private boolean startPlay(String mimeType, Uri path) {
        boolean isStartPlay = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is required because the intent starts from the application context rather
            // than an activity; the read grant lets the viewer open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setDataAndType(path, mimeType.toLowerCase());
            YtbApplication.getContext().startActivity(intent);
            // Reached only if startActivity did not throw, for example when no app handles the
            // type or the MIME type is null.
            isStartPlay = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isStartPlay;
    }

    private void reportFlurry(DownloadItemData data, String event) {
        // Classifies the file by name, checking video, then music, then image, and falls back to
        // "others"; the event is logged with that type and "downloads" as its source.
        String type = "others";
        if(DownloadUtil.INSTANCE.isVideo(data.getFileAbsName())) {
            type = "video";
        } else if (DownloadUtil.INSTANCE.isMusic(data.getFileAbsName())) {
            type = "music";
        } else if (DownloadUtil.INSTANCE.isImage(data.getFileAbsName())) {
            type = "picture";
        }
        Map<String,String> map = new HashMap<>();
        map.put("type",type);
        map.put("from", "downloads");
        FlurryUtil.logEvent(event, map);
    }
}
