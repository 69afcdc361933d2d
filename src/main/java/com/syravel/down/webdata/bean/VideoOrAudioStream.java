/*
 * Serializable holder for one media stream: its URL, resolution, size, format, name, duration text
 * and whether it is video.
 */
package com.syravel.down.webdata.bean;

import android.os.Parcel;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class VideoOrAudioStream implements Serializable {

    public boolean isVideo;
    public String url;
    public String resolution;
    public long total;
    public String format;
    public String name;
    public String durationStr;
    /**
     * Reads isVideo, url, resolution, total, format and name in this fixed order, so the parcel
     * must be written in the same order; durationStr is not read.
     */
    protected VideoOrAudioStream(Parcel in) {
        isVideo = in.readByte() != 0;
        url = in.readString();
        resolution = in.readString();
        total = in.readLong();
        format = in.readString();
        name = in.readString();
    }
    public VideoOrAudioStream() {

    }
}
