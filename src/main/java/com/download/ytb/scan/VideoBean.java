/*
 * Carries one scanned video file and converts it to a DownloadItemData record; this class has no
 * reverse conversion. Equality and hashing use duration, size and display name, so id, Uri and
 * folder do not affect them.
 */
package com.download.ytb.scan;

import android.net.Uri;

import com.syrenor.dao.gen.DownloadItemData;

import java.io.File;
import java.util.Objects;

/**
 * 视频实体类
 */
public class VideoBean {
    private int id;
    /**
     * size is a primitive long, so it defaults to 0 and equals compares it with ==.
     */
    private long size;
    private long lastModified;
    private String displayName;
    private String parentFolder;  //父文件夹, add to video belong folder

    /**
     * Has a setter but no getter; it is read only when converting to DownloadItemData.
     */
    private int layoutPosition;
    private Uri contentUri;
    private int duration;//视频时长 毫秒级
    private String cover;

    //转化会数据库对象
    public DownloadItemData convertToDownloadItemData() {
        // The source flag is always 1, and caller gets the content Uri string only when one is
        // set. Unlike AudioBean, no MIME type is written.
        DownloadItemData data = new DownloadItemData();
        data.setSourceFlag(1);
        data.setParentFolder(parentFolder);
        data.setTitle(displayName);
        if (null != contentUri) {
            data.setCaller(contentUri.toString());
        }
        data.setChildPosition(layoutPosition);
        data.setDuration(duration);
        data.setTotalBytes(size);
        data.setLastmod(lastModified);
        data.setCover(cover);

        return data;
    }

    public String getFileAbsName() {
        // Joins folder and display name with the platform separator, e.g. "/sdcard/Movies" and
        // "v.mp4" give "/sdcard/Movies/v.mp4".
        return parentFolder + File.separator + displayName;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * The setters for duration, display name and last-modified time return this for chaining.
     */
    public VideoBean setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDisplayName() {
        return displayName;
    }

    public VideoBean setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public Uri getContentUri() {
        return contentUri;
    }

    public void setContentUri(Uri contentUri) {
        this.contentUri = contentUri;
    }

    public long getLastModified() {
        return lastModified;
    }

    public VideoBean setLastModified(long lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    public String getParentFolder() {
        return parentFolder;
    }

    public void setParentFolder(String parentFolder) {
        this.parentFolder = parentFolder;
    }


    public void setLayoutPosition(int layoutPosition) {
        this.layoutPosition = layoutPosition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VideoBean videoBean = (VideoBean) o;
        return duration == videoBean.duration &&
                size == videoBean.size &&
                Objects.equals(displayName, videoBean.displayName);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares.
        return Objects.hash(duration, size, displayName);
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }
}
