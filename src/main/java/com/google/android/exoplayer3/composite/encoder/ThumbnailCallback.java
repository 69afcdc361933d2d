package com.google.android.exoplayer3.composite.encoder;

import android.graphics.Bitmap;

/** A thumbnail taken at a presentation time. */
public interface ThumbnailCallback {
    void onThumbnailGet(Bitmap bitmap, long pts);
}
