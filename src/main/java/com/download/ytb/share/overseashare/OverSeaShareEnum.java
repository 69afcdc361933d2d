package com.download.ytb.share.overseashare;

/** The kind of content shared. */
public enum OverSeaShareEnum {
    OVERSEA_SHARE_LINE,
    OVERSEA_SHARE_IMAGE,
    OVERSEA_SHARE_VIDEO
}
