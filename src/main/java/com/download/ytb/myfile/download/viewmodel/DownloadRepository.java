package com.download.ytb.myfile.download.viewmodel;

import androidx.lifecycle.LiveData;

import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.download.DownloadFileFacade;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The file screen's data source: the download and playlist lists and every file action, handed
 * on to the app's DownloadFileFacade (its database rows, the ".private" folder, the download
 * engine).
 */
public class DownloadRepository {

    private static volatile DownloadRepository instance;

    private final DownloadFileFacade facade;

    private DownloadRepository(DownloadFileFacade facade) {
        this.facade = facade;
    }

    public static DownloadRepository getInstance() {
        if (instance == null) {
            synchronized (DownloadRepository.class) {
                if (instance == null) {
                    instance = new DownloadRepository(DownloadFileFacade.Companion.instance());
                }
            }
        }
        return instance;
    }

    /**
     * Queries the tab again in the given order; the result arrives through its LiveData.
     */
    public void sortBy(DownloadFileFacade.TabType tab, DownloadFileFacade.OrderType orderType) {
        facade.queryData(tab, orderType);
    }

    public LiveData<List<DownloadItemData>> getDownload() {
        return facade.getDownloadItems();
    }

    public LiveData<List<DownloadItemData>> getPlayList() {
        return facade.getPlayListItems();
    }

    public void pauseDownloading(List<DownloadItemData> list) {
        facade.pauseDownloading(list);
    }

    public void resumeDownloading(List<DownloadItemData> list) {
        facade.resumeDownloading(list);
    }

    /**
     * Removes the record (and, for a download, its task and file).
     */
    public void deleteFile(DownloadItemData data) {
        facade.deleteDownloadItem(data);
    }

    /**
     * A local file (from the media scan) is stored as a record of its own, on the playlist.
     */
    public void addLocalFileToPlaylist(DownloadItemData data) {
        facade.addSpecialDownloadItemToPlaylist(data);
    }

    public void addToPlaylist(DownloadItemData data) {
        facade.changeDownloadItemPlaylistStatus(data, true);
    }

    public void removeFromPlaylist(DownloadItemData data) {
        facade.changeDownloadItemPlaylistStatus(data, false);
    }

    /**
     * Moves the file into the ".private" folder beside it and marks its record private.
     */
    public void addToHide(DownloadItemData data) {
        facade.addSpecialDownloadItemToPrivate(data);
    }

    /**
     * The callback gets the error code (400 empty name, 401 name in use) when the rename fails.
     */
    public void renameFileData(DownloadItemData data, String name, Function1<Integer, Unit> consumer) {
        facade.renameDownloadItem(data, name, consumer);
    }
}
