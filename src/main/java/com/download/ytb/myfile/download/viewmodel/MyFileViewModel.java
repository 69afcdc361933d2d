/*
 * Holds the UI state of a downloaded-files screen as LiveData, namely edit mode, select-all, the
 * selected items, the per-tab video and audio lists and their sort keys, and passes each download
 * or playlist action to a DownloadRepository. Most methods forward their arguments unchanged.
 * addLocalToPlaylist and addToHide first mark the item as succeeded. pauseDownloading skips a null
 * list.
 */
package com.download.ytb.myfile.download.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.download.DownloadFileFacade;
import com.download.ytb.scan.AudioBean;
import com.download.ytb.scan.VideoBean;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class MyFileViewModel extends ViewModel {

    /**
     * Injected through the constructor; with no no-argument constructor, creating this ViewModel
     * needs a factory that supplies the repository.
     */
    private DownloadRepository downloadRepository;

    public MutableLiveData<Boolean> isEditMode = new MutableLiveData<>(false);
    public MutableLiveData<Boolean> isSelectAll = new MutableLiveData<>(false);
    /**
     * Starts as an empty list rather than null, so observers can read it before any selection is
     * made.
     */
    public MutableLiveData<List<DownloadItemData>> selectedList = new MutableLiveData<>(new ArrayList<>());

    public MutableLiveData<List<VideoBean>> videoTabItems = new MutableLiveData<>(new ArrayList<>());
    public MutableLiveData<List<AudioBean>> audioTabItems = new MutableLiveData<>(new ArrayList<>());
    /**
     * Both tabs start sorted by the "add_time" key.
     */
    public MutableLiveData<String> videoSortType = new MutableLiveData<>("add_time");
    public MutableLiveData<String> audioSortType = new MutableLiveData<>("add_time");


    public MutableLiveData<Boolean> selectAllStatus = new MutableLiveData<>(false);

    public MyFileViewModel(DownloadRepository downloadRepository) {
        this.downloadRepository = downloadRepository;
    }

    public void sortBy(DownloadFileFacade.TabType tab, DownloadFileFacade.OrderType orderType) {
        downloadRepository.sortBy(tab, orderType);
    }

    public LiveData<List<DownloadItemData>> getDownload() {
        return downloadRepository.getDownload();
    }

    public LiveData<List<DownloadItemData>> getPlayList() {
        return downloadRepository.getPlayList();
    }

    public void pauseDownloading(List<DownloadItemData> downloader) {
        // Only pause is guarded against a null list; resumeDownloading hands its argument straight
        // to the repository.
        if (downloader != null) {
            downloadRepository.pauseDownloading(downloader);
        }
    }

    public void resumeDownloading(List<DownloadItemData> downloader) {
        downloadRepository.resumeDownloading(downloader);
    }

    public void deleteFile(DownloadItemData data) {
        downloadRepository.deleteFile(data);
    }

    public void addLocalToPlaylist(DownloadItemData data) {
        // The caller's object is changed in place to Succeeded before the repository sees it.
        data.setStatus(DownloadItemData.Status.Succeeded.INSTANCE);
        downloadRepository.addLocalFileToPlaylist(data);
    }

    public void addToPlaylist(DownloadItemData data) {
        downloadRepository.addToPlaylist(data);
    }

    public void removeFromPlaylist(DownloadItemData data) {
        downloadRepository.removeFromPlaylist(data);
    }


    public void addToHide(DownloadItemData data) {
        data.setStatus(DownloadItemData.Status.Succeeded.INSTANCE);
        downloadRepository.addToHide(data);
    }

    /**
     * The consumer receives the Integer result that the repository reports for the rename.
     */
    public void renameFileData(DownloadItemData data, String name, Function1<Integer, Unit> consumer) {
        downloadRepository.renameFileData(data, name, consumer);
    }
}
