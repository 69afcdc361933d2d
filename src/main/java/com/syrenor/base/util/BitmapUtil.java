package com.syrenor.base.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

public class BitmapUtil {

    /** A copy of the bitmap scaled to width x height (filtered). */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Decodes the bytes; null when they are not an image. */
    public static Bitmap decodeByteArray(byte[] data, int offset, int length) {
        return BitmapFactory.decodeByteArray(data, offset, length);
    }

    /** Decodes the bytes, sub-sampled so the image is no smaller than about width x height. */
    public static Bitmap decodeByteArray(byte[] data, int offset, int length, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, offset, length, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, offset, length, options);
    }

    /** Decodes an image file; null when it is missing or not an image. */
    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** The view drawn into a width x height bitmap, scaled to fit; null when the view has no size. */
    public static Bitmap getViewBitmap(View view, int width, int height) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0 || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale((float) width / view.getWidth(), (float) height / view.getHeight());
        view.draw(canvas);
        return bitmap;
    }

    /**
     * The view drawn at scale into a bitmap of (width x height) * scale. left/top (-1 for none)
     * shift the view's content; cutBottom (-1 for none) leaves that many pixels at the bottom of
     * the view undrawn, so only the part above it shows.
     */
    public static Bitmap getViewBitmap(int width, int height, int left, int top, int cutBottom, float scale, View view) {
        int w = (int) (width * scale);
        int h = (int) (height * scale);
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        canvas.translate(left > 0 ? -left : 0, top > 0 ? -top : 0);
        if (cutBottom > 0) {
            canvas.clipRect(0, 0, view.getWidth(), view.getHeight() - cutBottom);
        }
        view.draw(canvas);
        return bitmap;
    }

    /** The view drawn at its own size; null when it has not been laid out. */
    public static Bitmap convertViewToBitmap(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int sampleSize(int outWidth, int outHeight, int width, int height) {
        int sample = 1;
        if (width <= 0 || height <= 0) {
            return sample;
        }
        while (outWidth / (sample * 2) >= width && outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }
}
