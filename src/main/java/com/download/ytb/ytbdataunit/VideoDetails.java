package com.download.ytb.ytbdataunit;

/**
 * What the download screens show of one analysed video: its id, title and thumbnails.
 */
public class VideoDetails {
    public String videoId;
    public String title;
    public String url_high;
    public String url_medium;
    public String url_default;
}
