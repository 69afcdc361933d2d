/*
 * Holds the state of one feed video as plain get/set pairs with no checks or logic, so any value
 * (null strings, negative counts) is stored exactly as given. Because fileUri is transient, it is
 * not part of what a Gson round trip restores, so on a reloaded entity it reads null until
 * setFileUri is called again. Every other field comes back as it was written.
 */
package com.download.ytb.shorts.entity;

import android.net.Uri;

/**
 * One short video of the feed. The unplayed ones are kept as Gson JSON between runs; the file
 * Uri of a download is not (transient).
 */
public class VideoEntity {
    private String videoId;
    private String coverUrl;
    private String videoUrl;
    private long favoriteCount;
    private boolean favorite;
    private boolean played;
    private boolean canceled;
    /**
     * No range is enforced here; whatever setDownloadProgress receives is kept as is.
     */
    private int downloadProgress;
    /**
     * Defaults to 0 until set, so this class alone cannot tell an id of 0 from one never assigned.
     */
    private long downloadId;
    private transient Uri fileUri;

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public long getFavoriteCount() {
        return favoriteCount;
    }

    public void setFavoriteCount(long favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }
}
