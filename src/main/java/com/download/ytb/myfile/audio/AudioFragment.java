/*
 * Lists the device's audio files and lets the user play, share, delete, hide, rename or select
 * them. A background scan posts its result to the activity-scoped MyFileViewModel. The observer on
 * audioTabItems then refreshes the local list, shows either the list or the empty layout, and
 * feeds the adapter. Shared LiveData for edit mode, select-all and sort type keep selectedList and
 * the adapter in step. Row callbacks are attached only when isResume is true. The content observer
 * is registered in onResume and removed in onStop, but its callbacks do nothing beyond super.
 */
package com.download.ytb.myfile.audio;

import android.app.Dialog;
import android.database.ContentObserver;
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
import androidx.recyclerview.widget.LinearLayoutManager;

import com.syrenor.base.util.InputMethodManagerUtil;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.BrowserUtil;
import com.common.unit.FlurryUtil;
import com.download.ytb.musicplayer.MusicCtrlHelper;
import com.download.ytb.musicplayer.MusicUtils;
import com.download.ytb.myfile.MyFileUtils;
import com.download.ytb.myfile.download.OnRcChildChangeListener;
import com.download.ytb.myfile.download.viewmodel.DownloadViewModelFactory;
import com.download.ytb.myfile.download.viewmodel.MyFileViewModel;
import com.download.ytb.scan.AudioBean;
import com.download.ytb.scan.ScanAudioHelper;
import com.download.ytb.share.ShareUtils;
import com.download.ytb.start.YtbApplication;
import com.download.ytb.start.databinding.FragmentMyFilePlaceHolderBinding;
import com.download.ytb.utils.InjectorUtils;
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

public class AudioFragment extends Fragment {

    /**
     * Set while a background scan runs; it only blocks later queries whose fromUserRequest is
     * false.
     */
    private boolean isQuerying = false;
    /**
     * Set from outside through setResume; it gates select-all handling and is applied to the row
     * listener at the next onResume.
     */
    private boolean isResume = false;
    private FragmentMyFilePlaceHolderBinding binding;
    private MyFileViewModel viewModel;
    private AudioCardAdapter audioCardAdapter;
    private AudioObserver audioObserver;
    /**
     * Snapshot of the last list from audioTabItems, used as the source for re-sorting and for the
     * all-selected count check.
     */
    private List<AudioBean> audioBeanList = new ArrayList<>();
    /**
     * The same list instance is pushed to viewModel.selectedList and to the adapter each time, so
     * both see later mutations of this object.
     */
    private List<DownloadItemData> selectedList = new ArrayList<>();

    /**
     * Copy of the item being renamed with its new title, used to rebuild the adapter row after
     * saving.
     */
    private DownloadItemData renameBean = new DownloadItemData();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned root view
        // itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_my_file_place_holder, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A main-looper handler makes any onChange callback run on the UI thread.
        audioObserver = new AudioObserver(new Handler(Looper.getMainLooper()));

        audioCardAdapter = new AudioCardAdapter(getContext());

        binding.laceholderRcy.setAdapter(audioCardAdapter);
        // The list stays hidden until the first result arrives; the audioTabItems observer then
        // decides between the list and the empty layout.
        binding.laceholderRcy.setVisibility(View.GONE);

        DownloadViewModelFactory factory = InjectorUtils.provideDownloadViewModelFactory(getContext());
        // Scoped to the activity, so sort type, edit mode and selection state are shared with
        // anything else that gets MyFileViewModel from the same activity.
        viewModel = new ViewModelProvider(requireActivity(), factory).get(MyFileViewModel.class);

        viewModel.audioTabItems.observe(getViewLifecycleOwner(), list -> {
            // Copies the items rather than keeping the emitted list, so later re-sorting works on
            // a separate snapshot.
            audioBeanList.clear();
            audioBeanList.addAll(list);
            if (list.size() > 0) {
                binding.loadingLocalFile.setVisibility(View.GONE);
                binding.laceholderRcy.setVisibility(View.VISIBLE);
                binding.noFileLayout.setVisibility(View.GONE);
            } else {
                binding.loadingLocalFile.setVisibility(View.GONE);
                binding.noFileLayout.setVisibility(View.VISIBLE);
                binding.laceholderRcy.setVisibility(View.GONE);
            }
            audioCardAdapter.updateItems(list);
        });

        viewModel.isEditMode.observe(getViewLifecycleOwner(), bool -> {
            // Leaving edit mode empties the selection and publishes the empty list before the
            // adapter drops its checkboxes.
            if (!bool) {
                selectedList.clear();
                viewModel.selectedList.setValue(selectedList);
            }
            audioCardAdapter.updateEditMode(bool);
        });

        viewModel.isSelectAll.observe(getViewLifecycleOwner(), selectAll -> {
            // Ignored unless the fragment is marked resumed, so a shared select-all toggle only
            // affects this tab when it is the active one.
            if (!isResume) return;

            selectedList.clear();
            if (selectAll) {
                List<AudioBean> contextList = audioCardAdapter.getAudioBeanList();
                if (contextList != null && contextList.size() > 0) {
                    for (int i = 0; i < contextList.size(); i++) {
                        AudioBean bean = contextList.get(i);
                        // Each bean's index is recorded as its layout position before conversion,
                        // so the third row gets 2.
                        bean.setLayoutPosition(i);
                        selectedList.add(bean.convertToDownloadItemData());
                    }
                    audioCardAdapter.setSelectedListAndUpdate(selectedList);
                }
            } else {
                // Deselecting all pushes the already cleared list so every row is unchecked.
                audioCardAdapter.setSelectedListAndUpdate(selectedList);
            }
            viewModel.selectedList.setValue(selectedList);
        });

        viewModel.audioSortType.observe(getViewLifecycleOwner(), sortType -> {
            // The emitted sortType is not used; the order comes from the stored
            // "audio_fragment_sort_type" preference, which defaults to "add_time".
            List<AudioBean> list = new ArrayList<>(audioBeanList);

            // With nothing loaded, it returns without posting, so the empty state is not
            // re-emitted.
            if (list.isEmpty()) return;

            ScanAudioHelper.sort(list, MMKVUtils.getString("audio_fragment_sort_type", "add_time"));
            // setValue re-triggers the audioTabItems observer, which refreshes audioBeanList and
            // the adapter with the sorted order.
            viewModel.audioTabItems.setValue(list);
        });

        // 初始加载
        queryAudio(MMKVUtils.getString("audio_fragment_sort_type", "add_time"), true);
    }

    /**
     * Does nothing when no layout manager is set; the cast requires a LinearLayoutManager.
     */
    public void scrollToTop() {
        // RecyclerView 滚动到顶部
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) binding.laceholderRcy.getLayoutManager();
        if (linearLayoutManager != null) {
            linearLayoutManager.scrollToPosition(0);
        }
    }

    public AudioCardAdapter getAudioCardAdapter() {
        return audioCardAdapter;
    }

    /**
     * Only stores the flag; it takes effect on select-all right away and on row callbacks at the
     * next onResume.
     */
    public void setResume(boolean bool) {
        this.isResume = bool;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Installs or removes the row callbacks on each resume, depending on isResume.
        setOnChildChangeListener(isResume);
        // notifyForDescendants is true, so changes to any item under the external audio URI are
        // reported; it is paired with the unregister in onStop.
        getContext().getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, audioObserver);

        // Rescans on every resume with fromUserRequest set to true, so this scan runs even if
        // another one is still in progress.
        queryAudio(MMKVUtils.getString("audio_fragment_sort_type", "add_time"), true);
    }


    @Override
    public void onStop() {
        super.onStop();
        getContext().getContentResolver().unregisterContentObserver(audioObserver);
    }

    /**
     * Scans audio on a ThreadPool thread in the given sort order and publishes the result through
     * audioTabItems.
     */
    public void queryAudio(String sortOrder, boolean fromUserRequest) {
        // A call is skipped only when a scan is running and it did not come from the user; user
        // requests may overlap a running scan.
        if (isQuerying && !fromUserRequest) {
            return;
        }
        ThreadPool.execute(() -> {
            isQuerying = true;
            List<AudioBean> list = ScanAudioHelper.getInstance().getAudioList(BaseApp.getApp(), sortOrder);
            // If the view model is not yet set up, the scan result is dropped and the busy flag is
            // reset.
            if (viewModel == null || viewModel.audioTabItems == null) {
                isQuerying = false;
                return;
            }
            // postValue is used because this runs off the main thread; LiveData delivers the
            // latest posted value on the main thread.
            viewModel.audioTabItems.postValue(list);
            isQuerying = false;
        });
    }

    /**
     * Passing false clears the adapter's listener so rows stop reacting to taps and menus; it is a
     * no-op before onViewCreated creates the adapter.
     */
    public void setOnChildChangeListener(boolean iSetListener) {
        Log.d("AudioFragment", "setOnChildChangeListener: " + iSetListener);
        if (audioCardAdapter == null) return;
        if (iSetListener) {
            audioCardAdapter.setOnChildChangeListener(new OnRcChildChangeListener() {
                @Override
                public void onItemMenuClick(@NonNull PopupMenu popupMenu, @NonNull DownloadItemData data) {
                    popupMenu.setOnMenuItemClickListener(item -> {
                        switch (item.getItemId()) {
                            case R.id.share_file:
                                ShareUtils.getInstance().shareFile(getActivity(), data);
                                break;
                            case R.id.add_to_play_list:
                                viewModel.addLocalToPlaylist(data);
                                Toast.makeText(getActivity(), com.syrenor.spn.R.string.added_to_playlist, Toast.LENGTH_SHORT).show();
                                break;
                            case R.id.add_to_private:
                                viewModel.addToHide(data);
                                break;
                            case R.id.delete_file:
                                reportFlurry("dl_FileList_deletefile_click");
                                DeleteFileDialog deleteFileDialog = new DeleteFileDialog(getContext(), true);
                                // On confirm, it deletes the file through the content URI stored
                                // in getCaller, removes the record via the view model, and drops
                                // the row at its child position.
                                deleteFileDialog.setOnClickListener(v -> {
                                    MyFileUtils.deleteFileByUri(Uri.parse(data.getCaller()));
                                    viewModel.deleteFile(data);
                                    audioCardAdapter.deleteItem(data.getChildPosition());
                                });
                                deleteFileDialog.show();
                                break;
                            case R.id.rename:
                                showRenameDialog(data);
                                reportFlurry("dl_FileList_rename_click");
                                break;
                            case R.id.go_to_website:
                                BrowserUtil.INSTANCE.openPageInBrowser(YtbApplication.getApp(), data.getSrcUrl());
                                break;
                        }
                        return false;
                    });
                }

                @Override
                public void onItemSelectedChange(boolean isSelected, @NonNull DownloadItemData data) {
                    if (isSelected) {
                        // contains and remove depend on DownloadItemData equality, so a second add
                        // or remove of the same item has no effect.
                        if (!selectedList.contains(data)) {
                            selectedList.add(data);
                        }
                    } else {
                        if (selectedList.contains(data)) {
                            selectedList.remove(data);
                        }
                    }
                    viewModel.selectedList.setValue(selectedList);
                    // With 5 files, checking the fifth sets selectAllStatus to true and unchecking
                    // one (4 left) sets it to false; other counts leave it unchanged.
                    if (selectedList.size() == audioBeanList.size()) {
                        viewModel.selectAllStatus.setValue(true);
                    }
                    if (selectedList.size() == audioBeanList.size() - 1) {
                        viewModel.selectAllStatus.setValue(false);
                    }
                }

                @Override
                public void onViewClick(View view, @NonNull DownloadItemData data) {
                    if (view.getId() == R.id.download_root) {
                        reportFlurry("dl_FileList_video_play");
                        // Existence is checked by absolute path; a missing file opens a dialog
                        // whose confirm removes the stale record and its row.
                        File file = new File(data.getFileAbsName());

                        if (!file.exists()) {
                            NotFileDialog dialog = new NotFileDialog(view.getContext());
                            dialog.setOnConfirmClickListener(() -> {
                                MyFileUtils.deleteFileByUri(Uri.parse(data.getCaller()));
                                viewModel.deleteFile(data);
                                audioCardAdapter.deleteItem(data.getChildPosition());
                            });
                            dialog.show();
                        } else {
                            // Replaces the player's queue with the list from MusicCtrlHelper, then
                            // starts playback at this file's path.
                            MusicCtrlHelper.INSTANCE.updateMusic(MusicCtrlHelper.INSTANCE.getMyFileMusicAudios());
                            MusicUtils.startMusicPlayer(
                                    getContext(),
                                    data.getTitle(),
                                    0L,
                                    "",
                                    new File(data.getFileAbsName()).getAbsolutePath(),
                                    "",
                                    true, "musicList"
                            );
                        }

                    }
                }
            });
        } else {
            audioCardAdapter.setOnChildChangeListener(null);
        }
    }


    private void showRenameDialog(DownloadItemData bean) {
        // A one-element array lets the text watcher update the name that the save handler later
        // reads.
        final String[] mNewFileName = {bean.getTitle()};
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setCancelable(false);
        final View view = getLayoutInflater().inflate(R.layout.dialog_rename, null);
        dialog.setContentView(view);
        TextInputEditText editText = view.findViewById(R.id.rename_edit_filed);
        final TextView cancel = view.findViewById(R.id.rename_cancel);
        final TextView save = view.findViewById(R.id.rename_save);
        final ImageView clear_name = view.findViewById(R.id.clear_name);
        // Only the name without its suffix is editable; the original suffix is added back on save.
        editText.setText(MyFileUtils.getFileTitleNoSuffix(mNewFileName[0]));
        editText.selectAll();
        editText.requestFocus();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Tracks every edit, including clearing via the clear button, which leaves an
                // empty string.
                mNewFileName[0] = String.valueOf(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clear_name.setOnClickListener(view1 -> editText.setText(""));

        cancel.setOnClickListener(view12 -> {
            InputMethodManagerUtil.hideKeyboard(editText);
            dialog.cancel();
        });

        save.setOnClickListener(view13 -> {
            String newName = mNewFileName[0];

            // Checks run in order: empty, then length, then characters; each failure shows its own
            // message and keeps the dialog open.
            if (MyFileUtils.isEmptyFileName(newName)) {
                Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_failed_400, Toast.LENGTH_SHORT).show();
                return;
            } else if (!MyFileUtils.isValidLength(newName)) {
                Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_failed_403, Toast.LENGTH_SHORT).show();
                return;
            } else if (!MyFileUtils.isValidFileName(newName)) {
                Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_failed_402, Toast.LENGTH_SHORT).show();
                return;
            }

            // Everything from the first dot on is dropped and the original suffix is added back:
            // "song.v2" for title "a.mp3" becomes "song" plus the suffix getFileSuffix returns for
            // "a.mp3".
            if (newName.contains(".")) {
                String name = newName.substring(0, newName.indexOf("."));
                newName = name + MyFileUtils.getFileSuffix(bean.getTitle());
            } else {
                newName = newName + MyFileUtils.getFileSuffix(bean.getTitle());
            }

            // Checks for a name clash against the full path in the same parent folder; on a clash
            // the dialog stays open.
            if (MyFileUtils.isExistsFileName(bean.getParentFolder() + File.separator + newName)) {
                Toast.makeText(getActivity(), com.syrenor.spn.R.string.rename_failed_401, Toast.LENGTH_SHORT).show();
                return;
            }

            // Works on a copy so the original bean is not changed; the child position is set
            // explicitly so the right row is updated.
            renameBean = bean.clone_2();
            renameBean.setTitle(newName);
            renameBean.setChildPosition(bean.getChildPosition());

            // The result is posted to the save view so the toast runs on the UI thread; codes 400
            // and 401 show failures, and any other code shows success.
            viewModel.renameFileData(bean, newName, resultCode -> {
                save.post(() -> {
                    Log.d("AudioFragment", "showRenameDialog: " + resultCode);
                    switch (resultCode) {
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
            // The keyboard is hidden, the dialog dismissed and the row updated right away, without
            // waiting for the rename callback.
            InputMethodManagerUtil.hideKeyboard(editText);
            dialog.dismiss();

            audioCardAdapter.updateItem(renameBean.getChildPosition(), convertToAudioBean(renameBean));

        });

        Window window = dialog.getWindow();
        if (window != null) {
            // Opens the keyboard together with the dialog so the preselected name can be typed
            // over.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }

    /**
     * Builds a row bean from an item: the content URI is parsed from getCaller, the layout
     * position comes from the child position, and lastModified is set to the current time.
     */
    private AudioBean convertToAudioBean(DownloadItemData data) {
        AudioBean bean = new AudioBean();
        bean.setParentFolder(data.getParentFolder());
        bean.setTitle(data.getTitle());

        bean.setMimeType(data.getMimeType());

        bean.setContentUri(Uri.parse(data.getCaller()));
        bean.setLayoutPosition(data.getChildPosition());
        bean.setDuration(data.getDuration());
        bean.setSize(data.getTotalBytes());

        bean.setLastModified(System.currentTimeMillis());
        return bean;
    }

    /**
     * Both onChange overrides do nothing beyond super, so media store changes alone do not trigger
     * a rescan; rescans come from onResume and explicit queryAudio calls.
     */
    class AudioObserver extends ContentObserver {
        public AudioObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

        }
    }

    /**
     * Logs the event with fixed "type" and "from" values of "music".
     */
    private void reportFlurry(String text) {
        Map<String, String> params = new HashMap<>();
        params.put("type", "music");
        params.put("from", "music");
        FlurryUtil.logEvent(text, params);
    }

}
