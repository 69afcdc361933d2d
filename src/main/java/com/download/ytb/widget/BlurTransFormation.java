package com.download.ytb.widget;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.download.ytb.musicplayer.MusicUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * A Glide transformation that blurs the loaded image with the given radius (the music player's
 * background).
 */
public class BlurTransFormation extends BitmapTransformation {

    private static final String ID = "com.download.ytb.widget.BlurTransFormation";
    private final int radius;

    public BlurTransFormation(Context context, int radius) {
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return MusicUtils.fastBlur(toTransform, radius);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransFormation && ((BlurTransFormation) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + radius;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + radius).getBytes(StandardCharsets.UTF_8));
    }
}
