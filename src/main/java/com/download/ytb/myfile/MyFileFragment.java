/*
 * Hosts a four-page pager (0 downloads, 1 video, 2 audio, 3 playlist) under a toolbar that swaps
 * between a normal menu and a multi-select edit menu, and shows a free/total storage summary. Edit
 * mode and the selection live in a MyFileViewModel scoped to the activity. The fragment observes
 * them: setEditMode rebuilds the toolbar, and selectedList mirrors the view model's list. Menu
 * actions branch on the current page index to sort, delete, hide, add to or remove from playlists,
 * or pause and resume downloads. Selection actions then clear the selection and leave edit mode by
 * writing back to the view model.
 */
package com.download.ytb.myfile;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.syrenor.base.util.FormatUtils;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.download.DownloadFileFacade;
import com.syrenor.spn.download.SDCardUtils;
import com.syrenor.spn.download.SdCardStatManager;
import com.syrenor.spn.download.ui.utils.DownloadUtil;
import com.common.unit.FlurryUtil;
import com.download.ytb.myfile.audio.AudioFragment;
import com.download.ytb.myfile.download.DownloadFragment;
import com.download.ytb.myfile.download.viewmodel.DownloadViewModelFactory;
import com.download.ytb.myfile.download.viewmodel.MyFileViewModel;
import com.download.ytb.myfile.playlist.PlaylistFragment;
import com.download.ytb.myfile.privacy.PrivacyPassActivity;
import com.download.ytb.myfile.video.VideoFragment;
import com.download.ytb.start.YtbApplication;
import com.download.ytb.start.databinding.FragmentMyFileBinding;
import com.download.ytb.utils.InjectorUtils;
import com.download.ytb.utils.PrivacyPassUtils;
import com.download.ytb.utils.ResourceUtils;
import com.download.ytb.view.DeleteFileDialog;
import com.download.ytbgp.R;

import java.util.ArrayList;
import java.util.List;

import us.zaltemex.common.utils.MMKVUtils;

public class MyFileFragment extends Fragment implements Toolbar.OnMenuItemClickListener, ViewPager.OnPageChangeListener {
    private static final String TAG = "MyFileFragment";
    /**
     * Local copy of the select-all state; the select_all menu item toggles it, and each
     * selectAllStatus emission overwrites it while the edit menu is shown.
     */
    private boolean isSelectAll = false;
    /**
     * Chooses a back arrow instead of no navigation icon when the toolbar leaves edit mode; only
     * setInActivity changes it.
     */
    private boolean isInActivity = false;
    private FragmentMyFileBinding binding;
    private MyFileViewModel viewModel;
    /**
     * Holds the last value given to setEditMode; the navigation click reads it to choose between
     * leaving edit mode and finishing the activity.
     */
    private boolean isEditMode;
    /**
     * Working copy of the view model's selection, refilled on each emission; deleteSelected and
     * hideSelected sort it in place by layout position before walking it.
     */
    private List<DownloadItemData> selectedList = new ArrayList<>();
    private MyFilePagerAdapter pagerAdapter;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public MyFileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned root view
        // itself.
        binding = (FragmentMyFileBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_my_file, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter uses the parent fragment manager, the same manager getFragmentAtPosition
        // searches for already-added pages.
        pagerAdapter = new MyFilePagerAdapter(getContext(), getParentFragmentManager());
        binding.viewPager.setAdapter(pagerAdapter);
        binding.viewPager.addOnPageChangeListener(this);
        // With four pages, a limit of 4 keeps every page's fragment retained rather than destroyed
        // while off screen, whichever page is current.
        binding.viewPager.setOffscreenPageLimit(4);
        binding.tabs.setupWithViewPager(binding.viewPager);

        binding.myFileToolbar.setNavigationOnClickListener(v -> {
            // In edit mode the click only posts false to the view model; the isEditMode observer
            // then calls setEditMode to rebuild the toolbar.
            if (isEditMode) {
                viewModel.isEditMode.setValue(false);
            } else {
                // Outside edit mode the activity is finished only when it is a MyFileActivity; in
                // any other host the click does nothing.
                if (getActivity() instanceof MyFileActivity) {
                    getActivity().finish();
                }
            }
        });
        binding.myFileToolbar.setOnMenuItemClickListener(this::onMenuItemClick);
        listenStorage();
        // Runs before viewModel is assigned, which works because setEditMode reads only the
        // binding and fields; it builds the normal menu the later visibility updates rely on.
        setEditMode(false);
        DownloadViewModelFactory factory = InjectorUtils.provideDownloadViewModelFactory(getContext());
        // Scoped to the activity, so any fragment in that activity requesting MyFileViewModel from
        // the same owner shares this instance and its LiveData.
        viewModel = new ViewModelProvider(requireActivity(), factory).get(MyFileViewModel.class);
        viewModel.isEditMode.observe(getViewLifecycleOwner(), aBoolean -> setEditMode(aBoolean));
        viewModel.selectedList.observe(getViewLifecycleOwner(), itemData -> {
            selectedList.clear();
            selectedList.addAll(itemData);
            // The count title is written only in edit mode; for example, three selected items put
            // 3 into the edit-title format string.
            if (isEditMode) {
                binding.myFileToolbar.setTitle(String.format(
                        ResourceUtils.readStrResToStr(com.syrenor.spn.R.string
                                .my_file_fragment_title_edit), selectedList.size()));
            }
        });
        viewModel.selectAllStatus.observe(getViewLifecycleOwner(), aBoolean -> {
            MenuItem selectAll = binding.myFileToolbar.getMenu().findItem(R.id.select_all);
            // select_all exists only in the edit menu, so in normal mode findItem returns null and
            // the emission is ignored, leaving isSelectAll unchanged.
            if (selectAll == null) {
                return;
            }
            selectAll.setChecked(aBoolean);
            selectAll.setIcon(aBoolean ? R.drawable.ic_select_all_normal : R.drawable.ic_select_all_pressed);
            // The tint is reapplied because setIcon installs a fresh drawable without the previous
            // tint.
            selectAll.getIcon().setTint(getResources().getColor(R.color.white));
            isSelectAll = aBoolean;
        });
    }

    public void setInitState() {
        // Called before onCreateView there is no binding yet, so nothing happens.
        if (binding == null) {
            return;
        }
        // Jumps to the first page, then asks each page of a known type to scroll its list back to
        // the top.
        binding.viewPager.setCurrentItem(0);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Fragment item = pagerAdapter.getItem(i);
            if (item instanceof DownloadFragment) {
                ((DownloadFragment) item).scrollToTop();
            }
            if (item instanceof VideoFragment) {
                ((VideoFragment) item).scrollToTop();
            }
            if (item instanceof AudioFragment) {
                ((AudioFragment) item).scrollToTop();
            }
            if (item instanceof PlaylistFragment) {
                ((PlaylistFragment) item).scrollToTop();
            }
        }
    }

    public void setInActivity(boolean in) {
        // setEditMode dereferences the binding, so this must only be called once the view has been
        // created.
        isInActivity = in;
        setEditMode(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume marks only the visible page as resumed, through the same per-page flags
        // onPageSelected updates.
        setResumeTab();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_more:
                // Only the view model is changed here; the observer performs the menu swap, and
                // the event carries the current page title as its "from" value.
                viewModel.isEditMode.setValue(true);
                FlurryUtil.logEvent("dl_FileList_multi_click",
                        "from", String.valueOf(pagerAdapter.getPageTitle(getCurrentTab())));
                break;
            case R.id.select_all:
                // Toggles locally and publishes to the view model's isSelectAll, a different
                // LiveData from the selectAllStatus that this fragment observes.
                isSelectAll = !isSelectAll;
                item.setChecked(isSelectAll);
                item.setIcon(isSelectAll ? R.drawable.ic_select_all_normal : R.drawable.ic_select_all_pressed);
                item.getIcon().setTint(getResources().getColor(R.color.white));
                viewModel.isSelectAll.setValue(isSelectAll);
                break;
            case R.id.delete_select:
                // An empty selection opens no dialog, yet the click still counts as handled
                // because the method returns true after the switch.
                if (selectedList == null || selectedList.size() == 0) {
                    break;
                }
                // On the audio page the dialog is built with a true flag and its listener ignores
                // the boolean, so any confirmation deletes; on other pages true deletes and false
                // hides instead.
                if (getCurrentTab() == 2) {
                    DeleteFileDialog deleteFileDialog = new DeleteFileDialog(getContext(), true);
                    deleteFileDialog.setOnClickListener(aBoolean -> deleteSelected(0));
                    deleteFileDialog.show();
                } else {
                    DeleteFileDialog deleteFileDialog = new DeleteFileDialog(getContext());
                    deleteFileDialog.setOnClickListener(aBoolean -> {
                        if (aBoolean) {
                            deleteSelected(0);
                        } else {
                            hideSelected(0);
                            Toast.makeText(getContext(), ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.add_to_private_toast), Toast.LENGTH_SHORT).show();
                        }
                    });
                    deleteFileDialog.show();
                }
                break;
            case R.id.hide_select:
                hideSelected(0);
                break;
            case R.id.private_file:
                String password = PrivacyPassUtils.getPassword();
                startActivity(PrivacyPassActivity.newIntent(getContext(), TextUtils.isEmpty(password), false));
                break;
            case R.id.sort_by_add_date:
                // The playlist page stores an integer order id and sorts through the view model.
                // Video and audio store a string key and push the value read back into their sort
                // LiveData, with "add_time" as the default. Page 0 is untouched because its sort
                // items are hidden.
                if (getCurrentTab() == 3) {
                    MMKVUtils.putInt("playlist_fragment_sort_type", DownloadFileFacade.OrderType.AddTime.INSTANCE.getId());
                    viewModel.sortBy(DownloadFileFacade.TabType.PlayList.INSTANCE, DownloadFileFacade.OrderType.AddTime.INSTANCE);
                }
                if (getCurrentTab() == 1) {
                    MMKVUtils.putString("video_fragment_sort_type", "add_time");
                    viewModel.videoSortType.setValue(MMKVUtils.getString("video_fragment_sort_type", "add_time"));
                }
                if (getCurrentTab() == 2) {
                    MMKVUtils.putString("audio_fragment_sort_type", "add_time");
                    viewModel.audioSortType.setValue(MMKVUtils.getString("audio_fragment_sort_type", "add_time"));
                }
                break;
            case R.id.sort_by_a_z:
                if (getCurrentTab() == 3) {
                    MMKVUtils.putInt("playlist_fragment_sort_type", DownloadFileFacade.OrderType.NameA2Z.INSTANCE.getId());
                    viewModel.sortBy(DownloadFileFacade.TabType.PlayList.INSTANCE, DownloadFileFacade.OrderType.NameA2Z.INSTANCE);
                }
                if (getCurrentTab() == 1) {
                    MMKVUtils.putString("video_fragment_sort_type", "name_a_z");
                    viewModel.videoSortType.setValue(MMKVUtils.getString("video_fragment_sort_type", "add_time"));
                }
                if (getCurrentTab() == 2) {
                    MMKVUtils.putString("audio_fragment_sort_type", "name_a_z");
                    viewModel.audioSortType.setValue(MMKVUtils.getString("audio_fragment_sort_type", "add_time"));
                }
                break;
            case R.id.sort_by_z_a:
                if (getCurrentTab() == 3) {
                    MMKVUtils.putInt("playlist_fragment_sort_type", DownloadFileFacade.OrderType.NameZ2A.INSTANCE.getId());
                    viewModel.sortBy(DownloadFileFacade.TabType.PlayList.INSTANCE, DownloadFileFacade.OrderType.NameZ2A.INSTANCE);
                }
                if (getCurrentTab() == 1) {
                    MMKVUtils.putString("video_fragment_sort_type", "name_z_a");
                    viewModel.videoSortType.setValue(MMKVUtils.getString("video_fragment_sort_type", "add_time"));
                }
                if (getCurrentTab() == 2) {
                    MMKVUtils.putString("audio_fragment_sort_type", "name_z_a");
                    viewModel.audioSortType.setValue(MMKVUtils.getString("audio_fragment_sort_type", "add_time"));
                }
                break;
            case R.id.add_select_to_playlist:
                // On the downloads page only succeeded video files are added and counted; on the
                // video page every item is. Other pages add nothing and report 0 with the plural
                // message. Example: three selected downloads of which two are finished videos give
                // count 2 and the plural toast.
                int count = 0;
                for (DownloadItemData item1 : selectedList) {
                    if (getCurrentTab() == 0) {
                        if (DownloadUtil.INSTANCE.isVideo(item1.getFileAbsName())
                                && item1.getStatus().equals(DownloadItemData.Status.Succeeded.INSTANCE)) {
                            viewModel.addToPlaylist(item1);
                            count++;
                        }
                    } else if (getCurrentTab() == 1) {
                        viewModel.addLocalToPlaylist(item1);
                        count++;
                    }
                }
                if (count == 1) {
                    Toast.makeText(getActivity(), String.format(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.toast_add_select_to_playlist_1), count),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), String.format(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.toast_add_select_to_playlist_2), count),
                            Toast.LENGTH_SHORT).show();
                }
                // Clearing and republishing the list resets the selection everywhere its LiveData
                // is observed, before the menu closes.
                selectedList.clear();
                viewModel.selectedList.setValue(selectedList);
                binding.myFileToolbar.getMenu().close();
                // Edit mode is left 50 ms later through a runnable posted on the root view, after
                // the menu close call has run.
                binding.getRoot().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewModel.isEditMode.setValue(false);
                    }
                }, 50);
                break;
            case R.id.remove_select_from_playlist:
                for (DownloadItemData item1 : selectedList) {
                    viewModel.removeFromPlaylist(item1);
                }
                // The toast reports the selection size, counting every selected item whatever
                // removeFromPlaylist does with it.
                if (selectedList.size() == 1) {
                    Toast.makeText(getActivity(), String.format(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.toast_remove_from_playlist_1), selectedList.size()),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), String.format(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.toast_remove_from_playlist_2), selectedList.size()),
                            Toast.LENGTH_SHORT).show();
                }
                selectedList.clear();
                viewModel.selectedList.setValue(selectedList);
                binding.myFileToolbar.getMenu().close();
                binding.getRoot().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewModel.isEditMode.setValue(false);
                    }
                }, 50);
                break;
            case R.id.pause_all:
                // The list comes from the adapter's item 0 rather than getFragmentAtPosition, and
                // its size is taken before pausing so the toast reports how many were passed in.
                List<DownloadItemData> downloadingItemList = ((DownloadFragment) pagerAdapter.getItem(0)).getDownloadingItemList();
                int i = downloadingItemList.size();
                viewModel.pauseDownloading(downloadingItemList);
                if (i == 1) {
                    Toast.makeText(YtbApplication.getApp(), String.format(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.toast_pause_all_1), i),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(YtbApplication.getApp(), String.format(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.toast_pause_all_2), i),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.resume_all:
                List<DownloadItemData> downloadingItemList1 = ((DownloadFragment) pagerAdapter.getItem(0)).getDownloadingItemList();
                int i1 = downloadingItemList1.size();
                viewModel.resumeDownloading(downloadingItemList1);
                if (i1 == 1) {
                    Toast.makeText(YtbApplication.getApp(), String.format(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.toast_resume_all_1), i1),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(YtbApplication.getApp(), String.format(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.toast_resume_all_2), i1),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // Unknown ids return false so the toolbar reports the click as unhandled.
                return false;
        }
        return true;
    }

    private void deleteSelected(int skipCount) {
        // Sorting by layout position makes rows go in ascending order, and each removal shifts
        // later rows up by one, hence the subtraction of skipCount. Example: child positions 2, 5,
        // 7 give deleteItem(2), then 5-1=4, then 7-2=5.
        MyFileUtils.sortByLayoutPos(selectedList);
        for (DownloadItemData item1 : selectedList) {
            // Page 0 deletes through the view model only. Pages 1 and 2 also delete the file at
            // the content Uri held in caller and remove the adapter row. On page 3 the loop
            // changes nothing, yet the selection is still cleared.
            if (getCurrentTab() == 0) {
                viewModel.deleteFile(item1);
            }
            if (getCurrentTab() == 1 || getCurrentTab() == 2) {
                MyFileUtils.deleteFileByUri(Uri.parse(item1.getCaller()));
                viewModel.deleteFile(item1);
                Fragment item = pagerAdapter.getItem(getCurrentTab());
                if (item instanceof VideoFragment)
                    ((VideoFragment) item).getVideoCardAdapter().deleteItem(item1.getChildPosition() - skipCount);
                if (item instanceof AudioFragment)
                    ((AudioFragment) item).getAudioCardAdapter().deleteItem(item1.getChildPosition() - skipCount);
                skipCount += 1;
            }
        }
        selectedList.clear();
        viewModel.selectedList.setValue(selectedList);
        binding.myFileToolbar.getMenu().close();
        // Unlike the other selection actions, delete leaves edit mode at once rather than after a
        // posted delay.
        viewModel.isEditMode.setValue(false);
    }

    private void hideSelected(int skipCount) {
        // Uses the same ascending order and skipCount shift as deleteSelected. On page 0 only
        // succeeded video downloads are hidden and no rows are removed.
        MyFileUtils.sortByLayoutPos(selectedList);
        for (DownloadItemData item1 : selectedList) {
            if (getCurrentTab() == 0) {
                if (item1.getStatus().equals(DownloadItemData.Status.Succeeded.INSTANCE)
                        && DownloadUtil.INSTANCE.isVideo(item1.getFileAbsName())) {
                    viewModel.addToHide(item1);
                }
            } else {
                // Off page 0 every item is hidden. A row is removed only on the video page, but
                // skipCount advances for each item wherever the page is.
                viewModel.addToHide(item1);
                Fragment item = pagerAdapter.getItem(getCurrentTab());
                if (item instanceof VideoFragment)
                    ((VideoFragment) item).getVideoCardAdapter().deleteItem(item1.getChildPosition() - skipCount);
                skipCount += 1;
            }
        }
        selectedList.clear();
        viewModel.selectedList.setValue(selectedList);
        binding.myFileToolbar.getMenu().close();
        binding.getRoot().postDelayed(() -> viewModel.isEditMode.setValue(false), 50);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        setResumeTab();
        // This looks up normal-menu items; edit mode disables the tabs and pager scrolling, so
        // page changes from user input come while the normal menu is shown.
        updateToolbarNormalMenuItemVisible(position);
        unregisterForRcChildChangeListener(position);
        if (position == 1) {
            Fragment fragmentAtPosition = pagerAdapter.getItem(1);
            if (fragmentAtPosition instanceof VideoFragment) {
                ((VideoFragment) fragmentAtPosition).queryVideo(MMKVUtils.getString("video_fragment_sort_type", "add_time"), true);
            }
        }
        if (position == 2) {
            Fragment fragmentAtPosition = pagerAdapter.getItem(2);
            if (fragmentAtPosition instanceof AudioFragment) {
                ((AudioFragment) fragmentAtPosition).queryAudio(MMKVUtils.getString("audio_fragment_sort_type", "add_time"), true);
            }
        }
    }

    private void setResumeTab() {
        // Exactly one page, the current one, receives true; the rest receive false.
        int currentTab = getCurrentTab();
        ((DownloadFragment) getFragmentAtPosition(0)).setResume(currentTab == 0);
        ((VideoFragment) getFragmentAtPosition(1)).setResume(currentTab == 1);
        ((AudioFragment) getFragmentAtPosition(2)).setResume(currentTab == 2);
        ((PlaylistFragment) getFragmentAtPosition(3)).setResume(currentTab == 3);
    }

    private Fragment getFragmentAtPosition(int position) {
        // look up the page fragment by its pager tag, falling back to the adapter
        String fragmentId = "android:switcher:2131232127:" + pagerAdapter.getItemId(position);
        for (Fragment fragment : getParentFragmentManager().getFragments()) {
            if (fragmentId.equalsIgnoreCase(fragment.getTag())) {
                return fragment;
            }
        }
        // When no added fragment carries that tag, the adapter's own item for the position is used
        // instead.
        return pagerAdapter.getItem(position);
    }

    /**
     * Enables the child-change listener on the current page only; for example currentTab 2 gives
     * true to the audio page and false to the other three.
     */
    private void unregisterForRcChildChangeListener(int currentTab) {
        ((DownloadFragment) getFragmentAtPosition(0)).setOnChildChangeListener(currentTab == 0);
        ((VideoFragment) getFragmentAtPosition(1)).setOnChildChangeListener(currentTab == 1);
        ((AudioFragment) getFragmentAtPosition(2)).setOnChildChangeListener(currentTab == 2);
        ((PlaylistFragment) getFragmentAtPosition(3)).setOnChildChangeListener(currentTab == 3);
    }

    /**
     * The menu is cleared and re-inflated on every call, so item lookups always see the menu that
     * matches the requested mode.
     */
    private void setEditMode(boolean isEdit) {
        isEditMode = isEdit;
        if (binding.myFileToolbar.getMenu() != null) {
            binding.myFileToolbar.getMenu().clear();
        }
        if (isEdit) {
            binding.myFileToolbar.setNavigationIcon(R.drawable.ic_close_white);
            // A fresh edit session starts with a zero count in the title and select-all unchecked,
            // whatever the previous session held.
            binding.myFileToolbar.setTitle(String.format(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.my_file_fragment_title_edit), 0));
            binding.myFileToolbar.setTitleTextColor(getResources().getColor(R.color.white));
            binding.myFileToolbar.inflateMenu(R.menu.my_file_edit_menu);
            updateToolbarEditMenuItemVisible(getCurrentTab());
            isSelectAll = false;
            binding.myFileToolbar.getMenu().findItem(R.id.select_all).setChecked(false);
            binding.myFileToolbar.getMenu().findItem(R.id.select_all).setIcon(R.drawable.ic_select_all_pressed);
            binding.myFileToolbar.getMenu().findItem(R.id.select_all).getIcon().setTint(getResources().getColor(R.color.white));
            binding.myFileToolbar.getMenu().findItem(R.id.delete_select).getIcon().setTint(getResources().getColor(R.color.white));
            binding.myFileToolbar.getMenu().findItem(R.id.settings_more).getIcon().setTint(getResources().getColor(R.color.white));
            binding.myFileToolbar.getMenu().findItem(R.id.add_select_to_playlist).getIcon().setTint(getResources().getColor(com.syrenor.spn.R.color.black_54));
            binding.myFileToolbar.getMenu().findItem(R.id.hide_select).getIcon().setTint(getResources().getColor(com.syrenor.spn.R.color.black_54));
            binding.myFileToolbar.getMenu().findItem(R.id.remove_select_from_playlist).getIcon().setTint(getResources().getColor(com.syrenor.spn.R.color.black_54));
            binding.myFileToolbar.setBackgroundColor(getResources().getColor(R.color.bg_black));
            // Every tab is disabled and pager swiping is turned off, so the page cannot change
            // while items are selected.
            binding.tabs.getTabAt(getCurrentTab()).view.setSelected(false);
            for (int i = 0; i < binding.tabs.getTabCount(); i = i + 1) {
                binding.tabs.getTabAt(i).view.setEnabled(false);
            }
            binding.viewPager.setScrollable(false);
        } else {
            // On leaving edit mode the navigation icon depends on isInActivity: a back arrow
            // inside an activity, otherwise none.
            if (isInActivity) {
                binding.myFileToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            } else {
                binding.myFileToolbar.setNavigationIcon(null);
            }
            binding.myFileToolbar.setTitle(com.syrenor.spn.R.string.my_file_fragment_title_normal);
            binding.myFileToolbar.setTitleTextColor(getResources().getColor(com.syrenor.spn.R.color.black_87));
            binding.myFileToolbar.inflateMenu(R.menu.my_file_normal_menu);
            binding.myFileToolbar.getMenu().findItem(R.id.private_file).getIcon().setTint(getResources().getColor(com.syrenor.spn.R.color.black_54));
            binding.myFileToolbar.getMenu().findItem(R.id.edit_more).getIcon().setTint(getResources().getColor(com.syrenor.spn.R.color.black_54));
            binding.myFileToolbar.getMenu().findItem(R.id.settings_more).getIcon().setTint(getResources().getColor(com.syrenor.spn.R.color.black_54));
            binding.myFileToolbar.getMenu().findItem(R.id.pause_all).getIcon().setTint(getResources().getColor(com.syrenor.spn.R.color.black_54));
            binding.myFileToolbar.getMenu().findItem(R.id.resume_all).getIcon().setTint(getResources().getColor(com.syrenor.spn.R.color.black_54));
            updateToolbarNormalMenuItemVisible(getCurrentTab());
            binding.myFileToolbar.setBackgroundColor(getResources().getColor(R.color.bg_white));
            // Restores the current tab's selected look and re-enables every tab and swiping,
            // undoing the edit-mode lockout.
            binding.tabs.getTabAt(getCurrentTab()).view.setSelected(true);
            for (int i = 0; i < binding.tabs.getTabCount(); i = i + 1) {
                binding.tabs.getTabAt(i).view.setEnabled(true);
            }
            binding.viewPager.setScrollable(true);
        }
    }

    private int getCurrentTab() {
        // The pager's current item is the page index every menu branch compares against 0 to 3.
        return binding.viewPager.getCurrentItem();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void updateToolbarNormalMenuItemVisible(int position) {
        // Pause and resume show only on the downloads page; the three sort items show on every
        // other page.
        binding.myFileToolbar.getMenu().findItem(R.id.pause_all).setVisible(position == 0);
        binding.myFileToolbar.getMenu().findItem(R.id.resume_all).setVisible(position == 0);
        binding.myFileToolbar.getMenu().findItem(R.id.sort_by_add_date).setVisible(position != 0);
        binding.myFileToolbar.getMenu().findItem(R.id.sort_by_a_z).setVisible(position != 0);
        binding.myFileToolbar.getMenu().findItem(R.id.sort_by_z_a).setVisible(position != 0);
    }

    private void updateToolbarEditMenuItemVisible(int position) {
        // Visibility table: page 2 hides settings_more and hide_select, add-to-playlist shows on
        // pages 0 and 1, remove shows only on 3, and delete shows everywhere but 3. For page 3
        // that leaves settings, hide and remove visible.
        binding.myFileToolbar.getMenu().findItem(R.id.settings_more).setVisible(position != 2);
        binding.myFileToolbar.getMenu().findItem(R.id.add_select_to_playlist).setVisible(position == 0 | position == 1);
        binding.myFileToolbar.getMenu().findItem(R.id.hide_select).setVisible(position != 2);
        binding.myFileToolbar.getMenu().findItem(R.id.remove_select_from_playlist).setVisible(position == 3);
        binding.myFileToolbar.getMenu().findItem(R.id.delete_select).setVisible(position != 3);
    }

    private void listenStorage() {
        // The callback writes to the binding once the storage statistics arrive, so it depends on
        // the view still being attached.
        SdCardStatManager.getInstance().asynGetSDdCardStat(list -> {
            long totalSpace = 0L;
            long available = 0L;
            // Sums across all cards, skipping null entries, with available space per card taken as
            // total minus used. Example: cards of 64 with 40 used and 32 with 2 used give total 96
            // and available 54. A null list leaves both at 0.
            if (list != null) {
                for (SDCardUtils.SDCardStat sdCardStat : list) {
                    if (sdCardStat != null) {
                        totalSpace += sdCardStat.totalSize;
                        available += (sdCardStat.totalSize - sdCardStat.usedSize);
                    }
                }
            }
            String totalSpaceStr = FormatUtils.getSimpleSizeText(totalSpace);
            String availableStr = FormatUtils.getSimpleSizeText(available);
            // The format string receives the available size first, then the total.
            binding.myFileStorage.setText(String.format(
                    ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.privacy_file_storage),
                    availableStr, totalSpaceStr));
        });
    }

}
