package com.common.unit;

/**
 * One playable stream: its resolution label (e.g. "720p") and its URL.
 */
public class VideoResolution {
    public String resolution;
    public String url;
}
