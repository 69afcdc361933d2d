/*
 * Shares a link, image or video by launching an ACTION_SEND intent. The intent either goes to the
 * WhatsApp or Instagram package through a chooser, or is handed to the system with no target
 * package. Each share method checks the app install, the bean and the file path in turn, and
 * reports the outcome to the listener with a numeric error code. Media files are first resolved to
 * a MediaStore content URI by looking up their path, and a new row is inserted only when no row
 * matches. The singleton keeps one mutable field, the type of the last WhatsApp or Instagram call,
 * which shareToSystem also reports to its listener.
 */
package com.download.ytb.share.overseashare;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import java.io.File;

public class OverSeaShareUtil {
    /**
     * Lazily created single instance returned by getInstance.
     */
    private static OverSeaShareUtil instance;
    /**
     * Type of the most recent WhatsApp or Instagram call, set at the start of those methods before
     * any check. It is passed to every listener callback, including those from shareToSystem,
     * which never assigns it.
     */
    private OverSeaShareTypeEnum currentEnum;

    /**
     * Double-checked creation: the outer test skips locking once the instance exists, and the
     * inner test stops two threads that both saw null from each creating an instance.
     */
    public static OverSeaShareUtil getInstance() {
        if (instance == null) {
            synchronized (OverSeaShareUtil.class) {
                if (instance == null) {
                    instance = new OverSeaShareUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Registers a file path as a new MediaStore video row and returns the content URI of that row,
     * or null when context is null. No existing row is looked for here, so callers query with
     * queryUriForVideo first and insert only when that returns null.
     */
    public Uri insertVideo(Context context, String imagePath) {
        if (context == null) {
            return null;
        }

        Uri uri = null;
        ContentValues values = null;

        values = new ContentValues(4);
        // DATE_ADDED is stored in seconds, so the milliseconds are divided by 1000: 5,500 ms
        // stores 5.
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // DATA holds the absolute file path, the same column getVideoId matches against.
        values.put(MediaStore.Video.Media.DATA, imagePath);

        Uri EXTERNAL_CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        uri = context.getContentResolver().insert(EXTERNAL_CONTENT_URI, values);
        return uri;
    }

    /**
     * Image counterpart of insertVideo, using the images table and a wildcard image MIME type,
     * with no null-context check.
     */
    private Uri insertImage(Context context, String imagePath) {
        Uri uri = null;
        ContentValues values = null;

        values = new ContentValues(4);
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
        values.put(MediaStore.Images.Media.DATA, imagePath);

        Uri EXTERNAL_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        uri = context.getContentResolver().insert(EXTERNAL_CONTENT_URI, values);
        return uri;
    }

    /**
     * Appends the row id found for the file as the last path segment of the video content URI, so
     * id 42 gives a URI ending in /42. Returns null when no row matches.
     */
    public Uri queryUriForVideo(Activity activity, File file) {
        int videoId = getVideoId(activity, file);
        if (videoId == -1) {
            return null;
        }
        return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                String.valueOf(videoId));
    }

    /**
     * Same as queryUriForVideo, but over the images table.
     */
    private Uri queryUriForImage(Activity activity, File file) {
        int videoId = getImageId(activity, file);
        if (videoId == -1) {
            return null;
        }
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                String.valueOf(videoId));
    }

    /**
     * Finds the MediaStore video row whose DATA equals the file's absolute path and returns its
     * _ID, or -1 when the cursor is null or has no rows.
     */
    private int getVideoId(Activity activity, File file) {
        String[] proj = { MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DISPLAY_NAME };

        // managedQuery ties the cursor to the activity's lifecycle, so the activity, not this
        // method, handles closing it.
        Cursor cursor = activity.managedQuery(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                proj, MediaStore.Video.Media.DATA + "=?",
                new String[] { file.getAbsolutePath() }, null);
        if (cursor == null) {
            return -1;
        }
        int videoId = -1;
        // Every row overwrites videoId, so when several rows share the path the last one wins: ids
        // 5 then 9 return 9.
        if (cursor.moveToFirst()) {
            do {
                int idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                videoId = cursor.getInt(idColumn);
            } while (cursor.moveToNext());
        }
        return videoId;
    }

    /**
     * Image-table twin of getVideoId, with the same -1 result and last-row-wins rule.
     */
    private int getImageId(Activity activity, File file) {
        String[] proj = { MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.DISPLAY_NAME };

        Cursor cursor = activity.managedQuery(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                proj, MediaStore.Images.Media.DATA + "=?",
                new String[] { file.getAbsolutePath() }, null);
        if (cursor == null) {
            return -1;
        }
        int imageId = -1;
        if (cursor.moveToFirst()) {
            do {
                int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                imageId = cursor.getInt(idColumn);
            } while (cursor.moveToNext());
        }
        return imageId;
    }

    /**
     * Delegates with the fragment's activity; when that activity is null, the activity overload
     * returns without calling the listener.
     */
    public void shareToWhatsApp(Fragment fragment, OverSeaShareBean shareBean, OverSeaShareListener listener) {
        shareToWhatsApp(fragment.getActivity(), shareBean, listener);
    }

    /**
     * Checks run in a fixed order, and each failure ends the call with one onFail: package
     * installed (18), then bean and type present (17), then for the chosen type its url (17) or
     * its path (32) and file existence (33). An exception while launching is reported as 16 with
     * its message. onSuccess fires as soon as the chooser starts, not when the user finishes
     * sharing.
     */
    public void shareToWhatsApp(Activity activity, OverSeaShareBean shareBean, OverSeaShareListener listener) {
        // Set before the null-activity check, so even a silent return updates the shared type.
        currentEnum = OverSeaShareTypeEnum.TYPE_WHATSAPP;

        if (activity == null) {
            return;
        }

        if (!isAppInstalled(activity, "com.whatsapp")) {
            if (listener != null) {
                listener.onFail(currentEnum, 18);
            }
            return;
        }

        if (shareBean == null || shareBean.shareEnum == null) {
            if (listener != null) {
                listener.onFail(currentEnum, 17);
            }
            return;
        }

        // A shareEnum matching none of the three branches ends the call without any callback.
        if (shareBean.shareEnum.equals(OverSeaShareEnum.OVERSEA_SHARE_LINE)) {

            if (shareBean.url == null || shareBean.url.isEmpty()) {
                if (listener != null) {
                    listener.onFail(currentEnum, 17);
                }
                return;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/*");
                intent.putExtra(Intent.EXTRA_TEXT, shareBean.url);
                // setPackage restricts matching to WhatsApp, while the chooser wraps the intent
                // with the given title.
                intent.setPackage("com.whatsapp");
                activity.startActivity(Intent.createChooser(intent, "Share to"));
                if (listener != null) {
                    listener.onSuccess(currentEnum);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onFail(currentEnum, 16, e.getMessage());
                }
            }
        } else if (shareBean.shareEnum.equals(OverSeaShareEnum.OVERSEA_SHARE_IMAGE)) {
            if (shareBean.imagePath == null || shareBean.imagePath.isEmpty()) {
                if (listener != null) {
                    listener.onFail(currentEnum, 32);
                }
                return;
            }

            File file = new File(shareBean.imagePath);
            if (!file.exists()) {
                if (listener != null) {
                    listener.onFail(currentEnum, 33);
                }
                return;
            }

            try {
                // Reuses the MediaStore row for this path if one exists, otherwise inserts one, so
                // EXTRA_STREAM carries a content URI rather than a raw path.
                Uri uri = queryUriForImage(activity, file);
                if (uri == null) {
                    uri = insertImage(activity, shareBean.imagePath);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                // The description is attached as EXTRA_TEXT only when it is non-empty.
                if (shareBean.contentDescription != null && !shareBean.contentDescription.isEmpty()) {
                    intent.putExtra(Intent.EXTRA_TEXT, shareBean.contentDescription);
                }
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setPackage("com.whatsapp");
                // Launched for a result with request code 111, which is delivered back to this
                // activity.
                activity.startActivityForResult(Intent.createChooser(intent, "Share to"), 111);
                if (listener != null) {
                    listener.onSuccess(currentEnum);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onFail(currentEnum, 16, e.getMessage());
                }
            }

        } else if (shareBean.shareEnum.equals(OverSeaShareEnum.OVERSEA_SHARE_VIDEO)) {
            if (shareBean.videoPath == null || shareBean.videoPath.isEmpty()) {
                if (listener != null) {
                    listener.onFail(currentEnum, 32);
                }
                return;
            }

            File file = new File(shareBean.videoPath);
            if (!file.exists()) {
                if (listener != null) {
                    listener.onFail(currentEnum, 33);
                }
                return;
            }
            try {
                // Same lookup-then-insert as the image branch, against the video table.
                Uri uri = queryUriForVideo(activity, file);
                if (uri == null) {
                    uri = insertVideo(activity, shareBean.videoPath);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("video/*");
                if (shareBean.contentDescription != null && !shareBean.contentDescription.isEmpty()) {
                    intent.putExtra(Intent.EXTRA_TEXT, shareBean.contentDescription);
                }
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setPackage("com.whatsapp");
                activity.startActivityForResult(Intent.createChooser(intent, "Share to"), 111);
                if (listener != null) {
                    listener.onSuccess(currentEnum);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onFail(currentEnum, 16, e.getMessage());
                }
            }
        }
    }

    /**
     * Same flow as shareToWhatsApp, but driven by a fragment: the install check uses the
     * fragment's context, the MediaStore lookup uses its activity, and results come back to the
     * fragment under request code 111. A null fragment returns before currentEnum is set and
     * without any callback.
     */
    public void shareToInstagram(Fragment fragment, OverSeaShareBean shareBean, OverSeaShareListener listener) {
        if (fragment == null) {
            return;
        }
        currentEnum = OverSeaShareTypeEnum.TYPE_INSTAGRAM;

        // A null context from the fragment makes isAppInstalled return false, which is reported as
        // code 18.
        if (!isAppInstalled(fragment.getContext(), "com.instagram.android")) {
            if (listener != null) {
                listener.onFail(currentEnum, 18);
            }
            return;
        }

        if (fragment == null) {
            if (listener != null) {
                listener.onFail(currentEnum, 16);
            }
            return;
        }

        if (shareBean == null || shareBean.shareEnum == null) {
            if (listener != null) {
                listener.onFail(currentEnum, 17);
            }
            return;
        }

        if (shareBean.shareEnum.equals(OverSeaShareEnum.OVERSEA_SHARE_LINE)) {

            if (shareBean.url == null || shareBean.url.isEmpty()) {
                if (listener != null) {
                    listener.onFail(currentEnum, 17);
                }
                return;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/*");
                intent.putExtra(Intent.EXTRA_TEXT, shareBean.url);
                intent.setPackage("com.instagram.android");
                fragment.startActivity(Intent.createChooser(intent, "Share to"));
                if (listener != null) {
                    listener.onSuccess(currentEnum);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onFail(currentEnum, 16, e.getMessage());
                }
            }
        } else if (shareBean.shareEnum.equals(OverSeaShareEnum.OVERSEA_SHARE_IMAGE)) {
            // Instagram image shares read the first entry of imagePathList rather than imagePath.
            // A missing or empty list, or a null or empty first path, fails with 32.
            if (shareBean.imagePathList == null ||
                    shareBean.imagePathList.size() < 1 ||
                    shareBean.imagePathList.get(0) == null ||
                    shareBean.imagePathList.get(0).isEmpty()) {
                if (listener != null) {
                    listener.onFail(currentEnum, 32);
                }
                return;
            }

            File file = new File(shareBean.imagePathList.get(0));
            if (!file.exists()) {
                if (listener != null) {
                    listener.onFail(currentEnum, 33);
                }
                return;
            }

            try {
                Uri uri = queryUriForImage(fragment.getActivity(), file);
                if (uri == null) {
                    uri = insertImage(fragment.getContext(), shareBean.imagePathList.get(0));
                }
                // Unlike the WhatsApp branch, no description is attached, only the stream.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setPackage("com.instagram.android");
                fragment.startActivityForResult(Intent.createChooser(intent, "Share to"), 111);
                if (listener != null) {
                    listener.onSuccess(currentEnum);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onFail(currentEnum, 16, e.getMessage());
                }
            }

        } else if (shareBean.shareEnum.equals(OverSeaShareEnum.OVERSEA_SHARE_VIDEO)) {
            // Only a null path is rejected here; any other path goes straight to the existence
            // check, which reports 33.
            if (shareBean.videoPath == null) {
                if (listener != null) {
                    listener.onFail(currentEnum, 32);

                }
                return;
            }

            File file = new File(shareBean.videoPath);
            if (!file.exists()) {
                if (listener != null) {
                    listener.onFail(currentEnum, 33);
                }
                return;
            }
            try {
                Uri uri = queryUriForVideo(fragment.getActivity(), file);
                if (uri == null) {
                    uri = insertVideo(fragment.getContext(), shareBean.videoPath);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("video/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setPackage("com.instagram.android");
                fragment.startActivityForResult(Intent.createChooser(intent, "Share to"), 111);
                if (listener != null) {
                    listener.onSuccess(currentEnum);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onFail(currentEnum, 16, e.getMessage());
                }
            }
        }
    }

    /**
     * Sends to whatever app the user or system picks: no target package and no chooser, with
     * FLAG_ACTIVITY_NEW_TASK added. Only link and image shares are handled, and other types return
     * with no callback. currentEnum is read, not set, so listeners receive the type left by the
     * last WhatsApp or Instagram call.
     */
    public void shareToSystem(Activity activity, OverSeaShareBean shareBean, OverSeaShareListener listener) {
        if (shareBean.shareEnum.equals(OverSeaShareEnum.OVERSEA_SHARE_LINE)) {
            if (shareBean.url == null || shareBean.url.isEmpty()) {
                if (listener != null) {
                    // This message is what ShareHelper's system listener shows as args[0] for code
                    // 17.
                    listener.onFail(currentEnum, 17, "share url is empty");
                }
                return;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/*");
                intent.putExtra(Intent.EXTRA_TEXT, shareBean.url);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                if (listener != null) {
                    listener.onSuccess(currentEnum);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onFail(currentEnum, 16, e.getMessage());
                }
            }
        } else if (shareBean.shareEnum.equals(OverSeaShareEnum.OVERSEA_SHARE_IMAGE)) {
            // A null path and a missing file both end as code 17 here, not 32 or 33.
            File file = shareBean.imagePath == null ? null : new File(shareBean.imagePath);
            if (file == null || !file.exists()) {
                if (listener != null) {
                    listener.onFail(currentEnum, 17);
                }
                return;
            }
            try {
                Uri uri = queryUriForImage(activity, file);
                if (uri == null) {
                    uri = insertImage(activity, shareBean.imagePath);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                if (listener != null) {
                    listener.onSuccess(currentEnum);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onFail(currentEnum, 16, e.getMessage());
                }
            }
        }
    }

    /**
     * getPackageInfo throws when the package is not installed, so any exception means false; a
     * null context also returns false.
     */
    public boolean isAppInstalled(Context context, String packageName) {
        if (context == null) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
