/*
 * Carries one scanned audio file: its MediaStore id and content Uri, file metadata, list positions
 * and decode state. convertToDownloadItemData maps the bean onto a DownloadItemData record, and
 * convertFromDownloadItemData maps it back. The reverse mapping restores only folder, title, MIME
 * type, size, last-modified time, duration and cover. Equality and hashing use title, duration and
 * size, so files in different folders with the same name, length and size count as equal.
 */
package com.download.ytb.scan;

import android.net.Uri;

import androidx.annotation.Keep;

import com.syrenor.dao.gen.DownloadItemData;

import java.io.File;
import java.util.Objects;

@Keep
public class AudioBean {
    /**
     * Values for state; nothing in this class checks that state holds one of them.
     */
    public static final int STATE_DEFAULT = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_ERROR = 2;
    private int id;
    private String title;
    private String mimeType;
    private String parentFolder;//父文件夹，add to music storage folder
    /**
     * Written to DownloadItemData as the child position.
     */
    private int layoutPosition;

    /**
     * 显示列表的位置
     */
    private int index;

    private String cover;

    /**
     * 持续时间 单位毫秒
     */
    private int duration;
    private Long size;
    private Uri contentUri;
    private long lastModified;

    /**
     * Starts at 0 and is only stored and returned here.
     */
    private int flag = 0;
    /**
     * 解码播放状态 {@link #STATE_DEFAULT}, {@link #STATE_PLAYING}, {@link #STATE_ERROR}
     */
    private int state;

    //转化会数据库对象
    public DownloadItemData convertToDownloadItemData() {
        // The source flag is always 1 here. caller gets the content Uri's string form only when a
        // Uri is set; otherwise caller is left as the new record has it.
        DownloadItemData data = new DownloadItemData();
        data.setSourceFlag(1);
        data.setParentFolder(parentFolder);
        data.setTitle(title);
        data.setMimeType(mimeType);
        if (null != contentUri) {
            data.setCaller(contentUri.toString());
        }
        data.setTotalBytes(size);
        data.setLastmod(lastModified);
        data.setDuration(duration);
        data.setChildPosition(layoutPosition);
        data.setCover(cover);
        return data;
    }

    //从数据库对象
    public static AudioBean convertFromDownloadItemData(DownloadItemData data) {
        // id, contentUri, layoutPosition, index, state and flag keep their defaults, so a round
        // trip through DownloadItemData drops them.
        AudioBean audioBean = new AudioBean();
        audioBean.setParentFolder(data.getParentFolder());
        audioBean.setTitle(data.getTitle());
        audioBean.setMimeType(data.getMimeType());
        audioBean.setSize(data.getTotalBytes());
        audioBean.setLastModified(data.getLastmod());
        audioBean.setDuration(data.getDuration());
        audioBean.setCover(data.getCover());
        return audioBean;
    }

    public String getFileAbsName() {
        // Joins folder and title with the platform separator, e.g. "/sdcard/Music" and "a.mp3"
        // give "/sdcard/Music/a.mp3". A null folder puts the text "null" at the front.
        return parentFolder + File.separator + title;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The title and duration setters return this so calls can be chained; the other setters return
     * void.
     */
    public AudioBean setTitle(String title) {
        this.title = title;
        return this;
    }

    public int getDuration() {
        return duration;
    }

    public AudioBean setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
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

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public String getParentFolder() {
        return parentFolder;
    }

    public void setParentFolder(String parentFolder) {
        this.parentFolder = parentFolder;
    }


    public int getLayoutPosition() {
        return layoutPosition;
    }

    public void setLayoutPosition(int layoutPosition) {
        this.layoutPosition = layoutPosition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AudioBean that = (AudioBean) o;
        // size is a Long, so Objects.equals compares the boxed values and treats two nulls as
        // equal.
        return duration == that.duration &&
                Objects.equals(size, that.size) &&
                Objects.equals(title, that.title);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal beans get equal hash codes.
        return Objects.hash(title, duration, size);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag){
        this.flag = flag;

    }
}
