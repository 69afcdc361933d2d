package com.google.android.exoplayer3.composite.render.executor;

import android.graphics.Bitmap;

/** Receives the frame rendered at the thumbnail target time (null when none could be read). */
public interface ThumbnailGetInf {
    void onThumbnailGet(Bitmap bitmap, int timeStamp);
}
