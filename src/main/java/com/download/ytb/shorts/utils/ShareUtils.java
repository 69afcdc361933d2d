/*
 * Builds share intents for a video: a cover image plus text sent to one fixed messaging package,
 * an SMS draft, or a video file stream. share2WhatsApp first calls getCacheFile, which hashes the
 * cover URL into a Glide 4 disk-cache file name, moves that cached file into the app's files
 * directory under the video id, and returns it. getUri then turns the file into a content URI on
 * API 24 and above, or a file URI below that. Tools.isGoogleVersion() chooses the text: that build
 * sends a store link, other builds send a video share link.
 */
package com.download.ytb.shorts.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.signature.EmptySignature;
import com.bumptech.glide.util.Util;
import com.common.unit.Tools;
import com.download.ytb.shorts.entity.VideoEntity;
import com.download.ytb.start.YtbApplication;
import com.download.ytbgp.R;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;

public class ShareUtils {

    /**
     * Lazily created shared instance; the class keeps no per-call state, so callers all go through
     * this one object.
     */
    private static ShareUtils instance;

    /**
     * The outer null test skips the lock once the instance exists; the inner one stops two threads
     * that both saw null from each creating one.
     */
    public static ShareUtils getInstance() {
        if (instance == null) {
            synchronized (ShareUtils.class) {
                if (instance == null) {
                    instance = new ShareUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Must equal the authority of the app's declared FileProvider, or getUriForFile rejects the
     * file; both constants read YtbApplication.getApp() at class load, so the application must
     * exist before ShareUtils is first used.
     */
    public static final String FILE_PROVIDER_AUTHORITIES = YtbApplication.getApp().getPackageName() + ".fileprovider";
    public static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=" + YtbApplication.getApp().getPackageName();

    public void share2WhatsApp(Context context, final VideoEntity entity) {
        // Without a cached cover there is nothing to attach, so the share stops here with a Toast
        // and no intent is sent.
        File contentFile = getInstance().getCacheFile(entity.getCoverUrl(), entity.getVideoId());
        if (contentFile == null) {
            Toast.makeText(context, "Share failed, please try again.", Toast.LENGTH_SHORT).show();
            return;
        }
        // "&cl=gp" is appended only on the Google build, so links from the two builds can be told
        // apart.
        String shareUrl = "https://www.sampleapp.example/sv/v-share.html?vid=" + entity.getVideoId()
                + (Tools.isGoogleVersion() ? "&cl=gp" : "");
        String contentWithRatio = "\nHi, I just found an awesome video on sampleapp! Come and check it out!\n"
                + shareUrl
                + "\n" + context.getString(R.string.app_name) + "\n";
        String content = contentWithRatio +
                "Tap here to download sampleapp & find your own treasure\n\uD83D\uDC93 \uD83D\uDC93 \uD83D\uDC47 \uD83D\uDC47 \uD83D\uDC47 "
                + "\n" + "https://www.sampleapp.example/download";
        // Google build text: app name and store link only, with no video link, unlike content
        // above.
        String announce = "\n" + context.getString(R.string.app_name) + "\n" +
                "Tap here to download sampleapp & find your own treasure\n\uD83D\uDC93 \uD83D\uDC93 \uD83D\uDC47 \uD83D\uDC47 \uD83D\uDC47 "
                + "\n" + GOOGLE_PLAY_URL;

        Uri contentUri = getUri(context, contentFile);

        String contentType = "*/*";
        if (contentUri != null && !TextUtils.isEmpty(contentUri.toString())) {
            ContentResolver cR = context.getContentResolver();
            contentType = cR.getType(contentUri);
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType(contentType == null ? "image/png" : contentType);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            intent.putExtra(Intent.EXTRA_TEXT, Tools.isGoogleVersion() ? announce : content);
            // Limits the send to that single package; when it is missing, startActivity throws and
            // the catch shows a Toast instead of a chooser.
            intent.setPackage("com.whatsapp");
            // NEW_TASK lets a non-Activity context, such as the application, start the activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "The app is not installed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens an SMS composer with no recipient ("smsto:") and a prefilled sms_body; the Google
     * build gets the store text, other builds the video share link.
     */
    public void share2Message(Context context, String videoId) {
        try {
            Uri smsUri = Uri.parse("smsto:");
            Intent intent = new Intent(Intent.ACTION_VIEW, smsUri);
            String content = "\n" + context.getString(R.string.app_name) + "\n" +
                    "Tap here to download sampleapp & find your own treasure\n" + GOOGLE_PLAY_URL;
            String shareUrl = "https://www.sampleapp.example/sv/v-share.html?vid=" + videoId
                    + (Tools.isGoogleVersion() ? "&cl=gp" : "");
            String shareContent = "Hi, I just found an awesome video on sampleapp! Come and check it out!\n" + shareUrl;
            intent.putExtra("sms_body", Tools.isGoogleVersion() ? content : shareContent);
            intent.setType("vnd.android-dir/mms-sms");
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "Share fail", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the given URI as video/mp4 to the same single package; the receiving app needs read
     * access to that URI.
     */
    public void shareFile(Context context, Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setPackage("com.whatsapp");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "The app is not installed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Feeds the empty signature and then a GlideUrl for the URL into one SHA-256 digest,
     * hex-encodes it and appends ".0", the suffix of the first value file of a Glide disk-cache
     * entry. Any exception, such as GlideUrl rejecting an empty URL, gives null.
     */
    private String getGlide4_SafeKey(String url) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            EmptySignature.obtain().updateDiskCacheKey(messageDigest);
            new GlideUrl(url).updateDiskCacheKey(messageDigest);
            return Util.sha256BytesToHex(messageDigest.digest()) + ".0";
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Moves rather than copies the cached image, so Glide's entry is gone afterwards; a later call
     * for the same URL finds no source but still returns the file already moved. Example: videoId
     * "abc" gives files/abc.png. Null when no key can be made or neither file exists.
     */
    public File getCacheFile(String url, String videoId) {
        String key = getGlide4_SafeKey(url);
        if (key == null) return null;
        String glideCacheDirPath = YtbApplication.getApp().getCacheDir() + "/image_manager_disk_cache/";
        String tempDirPath = YtbApplication.getApp().getFilesDir().getAbsolutePath();
        String targetFileName = videoId + ".png";
        File srcFile = new File(glideCacheDirPath, key);
        File dstFile = new File(tempDirPath, targetFileName);
        if (srcFile.exists()) {
            // The rename result is not checked; whether dstFile exists below decides the return
            // value.
            srcFile.renameTo(dstFile);
        }
        if (dstFile.exists()) {
            try {
                // The chmod process is started and not waited for, and an IOException from it is
                // ignored, so the file is returned either way.
                String command = "chmod 777 " + dstFile.getAbsolutePath();
                Runtime.getRuntime().exec(command);
            } catch (IOException e) {
            }
            return dstFile;
        }
        return null;
    }

    private static Uri getUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITIES, file);
        } else {
            return Uri.fromFile(file);
        }
    }
}
