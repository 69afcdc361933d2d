/*
 * Loads images into an ImageView through Glide, from a URL or a resource id. Each call returns
 * without loading if the context, the view or (for URLs) the string is missing or empty.
 */
package com.download.ytb.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

public class ImageUtils {
    public static void displayImg(Context context, String url, ImageView imageView) {
        displayImg(context, url, imageView, 0, 0);
    }

    public static void displayImg(Context context, String url, ImageView into, int width, int height) {
        if(null == context || null == url || url.isEmpty() || null == into) {
            return;
        }

        RequestBuilder<Drawable> builder = Glide.with(context).load(url);
        // Both sizes must be positive to resize and centre-crop. The three-argument overload
        // passes 0, 0, so it keeps Glide's default sizing.
        if(width > 0 && height > 0) {
            builder = builder.apply(new RequestOptions().override(width,height).centerCrop());
        }

        builder.into(into);
    }

    public static void displayImg(Context context, Integer rid, ImageView into) {
        if(null == context || null == into) {
            return;
        }

        RequestOptions requestOptions = new RequestOptions();
        // The RequestOptions is empty, so it adds no options to the request.
        Glide.with(context).load(rid).apply(requestOptions).into(into);
    }
}
