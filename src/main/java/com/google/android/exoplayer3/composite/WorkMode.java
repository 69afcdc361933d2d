package com.google.android.exoplayer3.composite;

/** What the video processor is doing: playing on screen, composing a clip, or taking thumbnails. */
public enum WorkMode {
    DEFAULT,
    COMPOSE,
    THUMB
}
