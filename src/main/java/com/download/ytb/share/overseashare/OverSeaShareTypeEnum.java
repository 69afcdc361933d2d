package com.download.ytb.share.overseashare;

/** The app a share goes to. */
public enum OverSeaShareTypeEnum {
    TYPE_WHATSAPP,
    TYPE_INSTAGRAM
}
